// Stand-in for the front-end client layer's RdVirtualFilesProvider (application service): the virtual file of a
// document id the backend names, made on disk when asked and missing.
package com.jetbrains.rdclient.services

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import java.io.File

open class RdVirtualFilesProvider {
  open fun findVirtualFile(documentId: RdDocumentId): VirtualFile? = AppLevelIdeBackend.getInstance().findVirtualFile(documentId)

  /** The file of a file document id, made when it is missing. */
  open fun tryCreateVirtualFile(documentId: RdDocumentId): VirtualFile? =
    findVirtualFile(documentId) ?: (documentId as? RdFileDocumentId)?.takeIf { it.protocol == "file" }?.let { createVirtualFile(it.filePath) }

  /** Makes the file at [path] (and its missing folders) through the virtual file system, in a write action. */
  open fun createVirtualFile(path: String): VirtualFile? {
    val file = File(path)
    LocalFileSystem.getInstance().findFileByIoFile(file)?.let { return it }
    val parentPath = file.absoluteFile.parentFile ?: return null
    return ApplicationManager.getApplication().runWriteAction(Computable {
      var parent = LocalFileSystem.getInstance().findFileByIoFile(parentPath)
      if (parent == null) {
        parentPath.mkdirs()
        parent = LocalFileSystem.getInstance().findFileByIoFile(parentPath) ?: return@Computable null
      }
      parent.createChildData(this, file.name)
    })
  }

  companion object {
    @JvmStatic
    fun getInstance(): RdVirtualFilesProvider = ApplicationManager.getApplication().getService(RdVirtualFilesProvider::class.java)
  }
}
