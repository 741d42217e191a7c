// Stand-in for the host platform's FileTypeManager: the file types registered (by the plug-in's code) under their
// extensions; an extension nobody registered is of the unknown type.
package com.intellij.openapi.fileTypes

import com.intellij.icons.AllIcons
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon

open class FileTypeManager {
  private val byExtension = ConcurrentHashMap<String, FileType>()

  fun registerFileType(type: FileType, vararg extensions: String) {
    val all = if (extensions.isEmpty()) arrayOf(type.defaultExtension) else extensions
    all.forEach { byExtension[it.lowercase()] = type }
  }

  /** The type of files with [extension] (no dot), or the unknown type. */
  fun getFileTypeByExtension(extension: String): FileType = byExtension[extension.lowercase()] ?: UnknownFileType

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}

object UnknownFileType : FileType {
  override fun getName() = "UNKNOWN"
  override fun getDescription() = "Unknown"
  override fun getDefaultExtension() = ""
  override fun getIcon(): Icon = AllIcons.FileTypes.Unknown
  override fun isBinary() = true
}
