// Stand-in for the backend's document and editor side: what it answers on a solution's document-operation model.
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdTextBufferDocumentModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.riderProjectDocumentOperationModel
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RiderDocumentModel
import com.jetbrains.rider.model.riderDocumentModel
import com.jetbrains.rd.ide.model.riderPatchEngineCompletionModel
import java.util.concurrent.ConcurrentHashMap

/** The solution's documents are handled as they come: the document-operation model is ready once the solution is read; the front end's typing sessions are logged. */
fun Backend.openEditorsSolution(id: Int, solution: Solution) {
  val documents = solution.riderProjectDocumentOperationModel
  // where the front end's documents live, for the answers that read them from disk
  solution.riderDocumentModel
  documents.typingSession.advise(lifetime) { state ->
    if (state != null) log("typing session ${state.id} opened in ${state.textControlId.documentId} (solution $id)")
  }
  documents.isReady.set(true)
}

/** Each backend's copies of the front end's documents. */
internal val documentCopies = ConcurrentHashMap<Backend, DocumentCopies>()

/** The backend's copies of the documents the front end opens in editors. */
fun Backend.bindEditors() = DocumentCopies(lifetime, protocol, ::log).also { documentCopies[this] = it; lifetime.onTermination { documentCopies.remove(this) } }

/**
 * The copies (the slave ends of the front end's text buffers) of the documents the front end puts among its documents, by
 * id: a change typed in the front end reaches its copy, and a change made here with [edit] goes to the front end. Logged,
 * with the editors opened and closed on them.
 */
class DocumentCopies(lifetime: Lifetime, protocol: IProtocol, log: (String) -> Unit) {
  private val copies = ConcurrentHashMap<RdDocumentId, RdTextBufferDocumentModel>()

  init {
    // the ids the front end gives its documents
    protocol.serializers.registerSerializersOwnerOnce(RiderDocumentModel)
    val model = protocol.documentsOperationModel
    model.documents.view(lifetime) { documentLifetime, id, document ->
      val copy = document as? RdTextBufferDocumentModel ?: return@view
      copies[id] = copy
      log("document $id opened")
      copy.text.advise(documentLifetime) { change -> log("document $id changed in the front end: ${change.kind} at ${change.startOffset}, '${change.old}' -> '${change.new}'") }
      documentLifetime.onTermination { copies.remove(id, copy); log("document $id closed") }
    }
    // a copy or cut in an editor: what the front end puts on the clipboard is its own, so the request is only logged
    protocol.actionsModel.copyOrCutHandler.advise(lifetime) { request -> log("clipboard action ${request.actionId}") }
    model.textControls.view(lifetime) { editorLifetime, id, control ->
      log("editor ${id.tabIndex} of ${id.documentId} opened")
      // its completion sessions are answered from the words of the copy, a chosen word put in place of the prefix
      answerTextControlCompletion(editorLifetime, control, { text(id.documentId) ?: "" }, { offset, old, new -> edit(id.documentId, offset, old, new) }, log)
      // and its patch-engine completion session is bound for the answers to the front end's requests
      control.riderPatchEngineCompletionModel
      editorLifetime.onTermination { log("editor ${id.tabIndex} of ${id.documentId} closed") }
    }
  }

  /** The ids of the documents the front end has now. */
  fun ids(): Set<RdDocumentId> = copies.keys.toSet()

  /** The text of the copy of [id], null while the front end has no such document. */
  fun text(id: RdDocumentId): String? = copies[id]?.text?.currentText

  /** Puts [new] in place of [old] at [offset] of the copy of [id]; the change goes to the front end. On the protocol's thread. */
  fun edit(id: RdDocumentId, offset: Int, old: String, new: String) {
    val text = copies[id]?.text ?: throw NoSuchElementException("No document $id")
    text.fire(RdTextChange(RdTextChangeKind.Replace, offset, old, new, text.currentText.length - old.length + new.length))
  }
}
