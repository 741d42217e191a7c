// Stand-in for the host client's patch-engine requests: what the front end asks the patch engine to do, and how an item is applied.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rdclient.document.FrontendDocumentHost
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rdclient.patches.engine

/** How a patch item is applied: done for the first time, redone, merged, or taken back. */
enum class PatchItemOperationType { Perform, Redo, Merge, Rollback, SoftPerform, SoftRedo, SoftRollback }

/** A request of the front end that the patch engine answers with a patch. */
interface FrontendAsyncRequest {
  val patch: RdPatch

  /** The request's number in this front end, given on first ask. */
  val id: Long get() = requestState(this).id

  var status: RequestStatus
    get() = requestState(this).status
    set(value) { requestState(this).status = value }

  companion object {
    /** A patch of no items. */
    val emptyPatch = RdPatch(emptyList())
  }
}

/**
 * A request whose result the front end applies at once, before the backend answers: [patch] is what the front end did
 * (what its redo did, once redone), [resetUndoHistoryToken] the undo history's mark from before it.
 */
abstract class FrontendAsyncRequestWithImmediateResult(
  val session: ClientAppSession,
  patch: RdPatch,
  val resetUndoHistoryToken: ResetUndoHistoryToken?
) : FrontendAsyncRequest {
  final override var patch: RdPatch = patch
    internal set

  /** The protocol model the backend gets. */
  abstract fun createModel(): RdRequest

  abstract fun debugDescription(): String

  /** Whether requests of this kind in a row may reach the backend as one. */
  open fun isBatchingAllowed(): Boolean = false

  /** Does the request again after the backend's changes were put under it (by default, its patch's changes again); the patch of what it did. */
  open fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch = rebaseSession.performAgain(patch)
}

/** A redo of requests after the backend's changes were put under them, in the order they were made. */
class FrontendRebaseSession(val session: ClientAppSession) {
  private val redone = ArrayList<RdPatch>()

  /** The patches the requests made again, in order. */
  val patches: List<RdPatch> get() = redone

  /** Redoes [request] and keeps the patch it made, which is the request's patch from now on. */
  fun redo(request: FrontendAsyncRequestWithImmediateResult): RdPatch = request.doRedo(this).also { redone.add(it); request.patch = it }

  /**
   * Does [patch]'s changes again, recorded: each document's changed text changed again as far from the caret of the
   * editor whose caret the patch moved as it was from it, and that caret moved as far as it moved it; a document with no
   * such editor gets the patch's text again. The patch of what it did.
   */
  fun performAgain(patch: RdPatch): RdPatch = session.engine.recordChanges("Redoing a patch") {
    val before = patch.expectedItemVersions.associateBy { it.id }
    val carets = patch.updatedItemVersions.filterIsInstance<RdPatchEditorVersion>().mapNotNull { after ->
      val editor = after.id.toEditorOrNull() ?: return@mapNotNull null
      val from = (before[after.id] as? RdPatchEditorVersion)?.caretOffset ?: return@mapNotNull null
      Triple(after, editor, editor.caretModel.offset - from)
    }
    val documents = FrontendDocumentHost.getInstance(session)
    for (after in patch.updatedItemVersions.filterIsInstance<RdPatchDocumentVersion>()) {
      val document = documents.getSynchronizer(after.id)?.document ?: continue
      val text = (before[after.id] as? RdPatchDocumentVersion)?.text
      val shift = carets.firstOrNull { it.first.id.documentId == after.id }?.third
      val start = text.orEmpty().commonPrefixWith(after.text).length
      val end = text.orEmpty().reversed().commonPrefixWith(after.text.reversed()).length.coerceAtMost(minOf(text.orEmpty().length, after.text.length) - start)
      ApplicationManager.getApplication().runWriteAction {
        if (text == null || shift == null) document.setText(after.text)
        else (start + shift).coerceIn(0, document.textLength).let { from ->
          document.replaceString(from, (text.length - end + shift).coerceIn(from, document.textLength), after.text.substring(start, after.text.length - end))
        }
      }
    }
    for ((after, editor, shift) in carets) after.caretOffset?.let { editor.caretModel.moveToOffset((it + shift).coerceIn(0, editor.document.textLength)) }
  }
}

/** Asks the backend to apply a patch the front end made (and keeps it on the front end). */
class FrontendApplyPatchRequest(patch: RdPatch, session: ClientAppSession, resetUndoHistoryToken: ResetUndoHistoryToken?) :
  FrontendAsyncRequestWithImmediateResult(session, patch, resetUndoHistoryToken) {
  override fun createModel(): RdRequest = RdApplyPatchRequest(patch)

  override fun debugDescription() = "Apply patch of ${patch.changes.size} changes"
}

/** Told while the front end records what it does ahead of the backend (speculatively). */
fun interface FrontendSpeculativeRequestRecordingListener {
  fun recordingStarted(session: ClientAppSession)

  companion object {
    private val active = ThreadLocal<ClientAppSession?>()

    /** The session being recorded on this thread now, if any. */
    fun recordingSession(): ClientAppSession? = active.get()

    /** Runs [action] as speculative recording of [session]: the registered listeners are told first. */
    fun <T> withListener(session: ClientAppSession, action: () -> T): T {
      val outer = active.get()
      active.set(session)
      try {
        com.intellij.openapi.extensions.ExtensionPointName.create<FrontendSpeculativeRequestRecordingListener>("com.intellij.rdclient.speculativeRequestRecordingListener")
          .extensionList.forEach { it.recordingStarted(session) }
        return action()
      }
      finally {
        active.set(outer)
      }
    }
  }
}

private class RequestState(val id: Long) {
  @Volatile var status = RequestStatus()
}

private val requestIds = java.util.concurrent.atomic.AtomicLong()
private val requestStates = java.util.Collections.synchronizedMap(java.util.WeakHashMap<FrontendAsyncRequest, RequestState>())

private fun requestState(request: FrontendAsyncRequest): RequestState =
  requestStates.getOrPut(request) { RequestState(requestIds.incrementAndGet()) }
