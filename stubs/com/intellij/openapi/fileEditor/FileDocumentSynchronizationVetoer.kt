// Stand-in for the host platform's FileDocumentSynchronizationVetoer: may keep a document from being saved to its
// file, or a file's new content from being loaded into its document (EP com.intellij.fileDocumentSynchronizationVetoer).
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

abstract class FileDocumentSynchronizationVetoer {
  open fun maySaveDocument(document: Document, isSaveExplicit: Boolean): Boolean = true

  open fun mayReloadFileContent(file: VirtualFile, document: Document): Boolean = true

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<FileDocumentSynchronizationVetoer> = ExtensionPointName.create("com.intellij.fileDocumentSynchronizationVetoer")
  }
}
