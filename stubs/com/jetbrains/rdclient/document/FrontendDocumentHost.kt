// Stand-in for the host client's document host: the documents of a client session bound to protocol models, by id.
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.util.concurrent.ConcurrentHashMap

open class FrontendDocumentHost(val session: ClientAppSession) : LifetimedService() {
  /** The documents bound now, with the synchronizer of each. */
  val openedDocuments: MutableMap<RdDocumentId, DocumentSynchronizer> = ConcurrentHashMap()

  fun getSynchronizer(documentId: RdDocumentId): DocumentSynchronizer? = openedDocuments[documentId]

  /** Records [synchronizer] as the one of [documentId] until the document is unregistered. */
  open fun registerDocument(documentId: RdDocumentId, synchronizer: DocumentSynchronizer) {
    openedDocuments[documentId] = synchronizer
    synchronizer.document.putDocumentSynchronizer(session, synchronizer)
  }

  open fun unregisterDocument(documentId: RdDocumentId) {
    openedDocuments.remove(documentId)?.document?.putDocumentSynchronizer(session, null)
  }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendDocumentHost =
      session.getService(FrontendDocumentHost::class.java) ?: error("No document host for $session")
  }
}
