/*
 * Adapts a protocol ChooseFileType to the platform FileType interface, using its display name as
 * both name and description and treating it as writable text.
 */
package com.jetbrains.rider.dialog

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rider.model.dialog.ChooseFileType
import javax.swing.Icon

class DialogFileType(private val fileType: ChooseFileType) : FileType {
  override fun getName() = fileType.displayName.orEmpty()

  override fun getDescription(): String = fileType.displayName.orEmpty()

  // TODO: Get an appropriate icon from somewhere
  override fun getIcon(): Icon? = null

  /**
   * Uses only the first extension; first() throws NoSuchElementException when the list is empty.
   */
  override fun getDefaultExtension() = fileType.extensions.first() // TODO: Support multiple extensions

  override fun isBinary(): Boolean = false

  override fun isReadOnly(): Boolean = false

  override fun getCharset(file: VirtualFile, content: ByteArray): String? = null
}
