// Stand-in for the host client's document host: the documents of a client session bound to protocol models, by id.
package com.jetbrains.rdclient.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.util.Key
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.createDocumentId
import com.jetbrains.rd.ide.model.CreationSide
import com.jetbrains.rd.ide.model.DocumentExtension
import com.jetbrains.rd.ide.model.RdDocumentModel
import com.jetbrains.rd.ide.model.RdTextBufferDocumentModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

abstract class FrontendDocumentHost(val session: ClientAppSession) : LifetimedService() {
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
    bindings.remove(documentId)?.terminate()
  }

  private val bindings = ConcurrentHashMap<RdDocumentId, LifetimeDefinition>()

  /**
   * Binds [document], shown in an editor now, unless it is bound: its id ([createId]) and model ([createModel]), the model
   * put among the documents the backend sees, and the synchronizer ([createDocumentSynchronizer]) registered, all until
   * the document is unregistered. Its id.
   */
  fun bindDocument(document: Document): RdDocumentId {
    document.getDocumentId(session)?.let { return it }
    val id = createId(document)
    val model = createModel(document, emptyList())
    val lifetime = serviceLifetime.createNested()
    bindings.put(id, lifetime)?.terminate()
    val documents = session.protocol.documentsOperationModel.documents
    documents[id] = model
    lifetime.onTermination { documents.remove(id, model) }
    registerDocument(id, createDocumentSynchronizer(lifetime, id, document, model, session))
    return id
  }

  /** The id the document is bound under: by default the id of its file. */
  open fun createId(document: Document): RdDocumentId =
    FileDocumentManager.getInstance().getFile(document)?.createDocumentId() ?: error("No file for document $document")

  /** The protocol model of a document the front end opens: a text buffer holding its text. */
  open fun createModel(document: Document, extensions: List<DocumentExtension>): RdDocumentModel =
    RdTextBufferDocumentModel(extensions, CreationSide.Frontend, getAndSetUniqueId(document)).also { it.text.reset(document.text) }

  /** The synchronizer keeping [ideaDocument] and [documentModel] equal while [lifetime] lasts. */
  abstract fun createDocumentSynchronizer(lifetime: Lifetime, documentId: RdDocumentId, ideaDocument: Document,
                                          documentModel: RdDocumentModel, session: ClientAppSession): DocumentSynchronizer

  private val uniqueIds = AtomicInteger(0)

  /** The session-unique number of [document], given on first ask and kept on the document. */
  fun getAndSetUniqueId(document: Document): Int =
    document.getUserData(UNIQUE_ID) ?: uniqueIds.incrementAndGet().also { document.putUserData(UNIQUE_ID, it) }

  companion object {
    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendDocumentHost =
      session.getService(FrontendDocumentHost::class.java) ?: error("No document host for $session")

    private val UNIQUE_ID = Key.create<Int>("FrontendDocumentHost.uniqueId")
  }
}
