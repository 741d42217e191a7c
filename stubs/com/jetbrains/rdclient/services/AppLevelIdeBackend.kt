// Stand-in for the front-end client layer's application-level backend helpers: the file a document id names.
package com.jetbrains.rdclient.services

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId

class AppLevelIdeBackend private constructor() {
  /** The local file a file document id names; ids of other kinds name no file here. */
  fun findVirtualFile(documentId: RdDocumentId): VirtualFile? =
    (documentId as? RdFileDocumentId)?.takeIf { it.protocol == "file" }?.let { LocalFileSystem.getInstance().findFileByPath(it.filePath) }

  companion object {
    private val instance = AppLevelIdeBackend()

    @JvmStatic
    fun getInstance(): AppLevelIdeBackend = instance
  }
}
