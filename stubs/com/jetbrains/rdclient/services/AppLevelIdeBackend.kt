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

  /** The backend's id of an IDE action: as the registered actions support maps it, else the same id. */
  fun getBackendActionId(frontendActionId: String): String =
    RdActionsSupport.getInstance()?.getBackendActionIdOrNull(frontendActionId) ?: frontendActionId

  /** The IDE action id of a backend action id: as the registered actions support maps it, else the same id. */
  fun getFrontendActionId(backendActionId: String): String =
    RdActionsSupport.getInstance()?.getFrontendActionId(backendActionId) ?: backendActionId

  companion object {
    private val instance = AppLevelIdeBackend()

    @JvmStatic
    fun getInstance(): AppLevelIdeBackend = instance
  }
}
