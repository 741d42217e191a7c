// Stand-in for the host client's patch-engine requests: what the front end asks the patch engine to do, and how an item is applied.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.impl.ResetUndoHistoryToken
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdApplyPatchRequest
import com.jetbrains.rd.ide.model.RdRequest

/** How a patch item is applied: done for the first time, redone, merged, or taken back. */
enum class PatchItemOperationType { Perform, Redo, Merge, Rollback, SoftPerform, SoftRedo, SoftRollback }

/** A request of the front end that the patch engine answers with a patch. */
interface FrontendAsyncRequest {
  val patch: RdPatch

  /** The request's id, which the backend's response to it carries. */
  val id: Long get() = System.identityHashCode(this).toLong()

  companion object {
    /** A patch of no items. */
    val emptyPatch = RdPatch(emptyList())
  }
}

/**
 * A request whose result the front end applies at once, before the backend answers: [patch] is what the front end did,
 * [resetUndoHistoryToken] the undo history's mark from before it.
 */
abstract class FrontendAsyncRequestWithImmediateResult(
  val session: ClientAppSession,
  override val patch: RdPatch,
  val resetUndoHistoryToken: ResetUndoHistoryToken?
) : FrontendAsyncRequest {
  /** The protocol model the backend gets. */
  abstract fun createModel(): RdRequest

  abstract fun debugDescription(): String

  /** Whether requests of this kind in a row may reach the backend as one. */
  open fun isBatchingAllowed(): Boolean = false

  /** Does the request again after the backend's changes were put under it; the patch of what it did (by default, its own again). */
  open fun doRedo(rebaseSession: FrontendRebaseSession): RdPatch = patch
}

/** A redo of requests after the backend's changes were put under them, in the order they were made. */
class FrontendRebaseSession(val session: ClientAppSession) {
  private val redone = ArrayList<RdPatch>()

  /** The patches the requests made again, in order. */
  val patches: List<RdPatch> get() = redone

  /** Redoes [request] and keeps the patch it made. */
  fun redo(request: FrontendAsyncRequestWithImmediateResult): RdPatch = request.doRedo(this).also { redone.add(it) }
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
