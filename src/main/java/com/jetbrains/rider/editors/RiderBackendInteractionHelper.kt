package com.jetbrains.rider.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rd.util.lifetime.using

/**
 * Tracks whether a sync from backend is in progress for the client app [session].
 */
class RiderBackendInteractionHelper(private val session: ClientAppSession) : LifetimedService() {
  private val backendToGateway: MutableMap<ClientAppSession, StateForBackend> = LinkedHashMap()
  private var isInAfterFinishedCallback: Boolean = false

  init {
    backendToGateway[session] = StateForBackend()
  }

  fun isSyncFromBackendInProgress(file: VirtualFile?): Boolean = isSyncFromBackendInProgress()

  fun isSyncFromBackendInProgress(): Boolean = backendToGateway[session]!!.syncFromBackendInProgress.value

  fun isAnyGatewaySyncing(): Boolean = backendToGateway.values.any { it.syncFromBackendInProgress.value }

  /**
   * Marks a sync from backend as in progress for the duration of [lifetime].
   *
   * @throws IllegalArgumentException if called inside the callback of [onSyncFromBackendFinished].
   *
   * @return false if a sync from backend is already in progress, otherwise true.
   */
  @RequiresEdt
  fun syncFromBackend(lifetime: Lifetime): Boolean {
    // With the patch engine on, no sync state is tracked and the call always reports success
    // without changing the flag.
    if (isPatchEngineEnabled()) return true

    // Starting a sync from inside an after-finished action would re-enter the advise handler that
    // is still running, so it is rejected.
    require(!isInAfterFinishedCallback) { "Cannot use this api while executing afterFinished callback. Try to use 'callSynchronously'" }
    val backend = backendToGateway[session]!!
    // A nested sync is refused rather than queued; the caller gets false and its lifetime is not
    // bracketed.
    if (backend.syncFromBackendInProgress.value) return false
    lifetime.bracket({
                       logger.trace("Begin syncing from backend...")

                       // Suppression is only released and vetoed when the session has exactly one
                       // project session; with none or several, the flag is set without touching
                       // any suppressor.
                       session.projectSessions.singleOrNull()?.let {
                         val suppressor = LastFocusedEditorSuppressor.getInstance(it)
                         // Pending frontend edits must be released before backend changes arrive;
                         // if that fails, the check throws and the flag is never set.
                         check(suppressor.forceReleaseSuppressionForLastFocusedEditor("Release all frontend changes before syncing the backend")) { "Can't release editor suppression." }
                         suppressor.vetoSuppression(lifetime, "Syncing from backend")
                       }

                       // The flag is set last, so any check failure above leaves it false and the
                       // closing part of the bracket does not run.
                       backend.syncFromBackendInProgress.value = true
                     }, {
                       // Runs when the lifetime terminates; clearing the flag fires the handlers
                       // registered by bindSyncStateToLifetime.
                       backend.syncFromBackendInProgress.value = false
                       logger.trace("Syncing from backend has finished.")
                     })
    return true
  }

  /**
   * Invokes [action] right away if no sync from backend is in progress, otherwise once the
   * [syncFromBackend] has finished, unless [lifetime] is terminated before.
   *
   * While [action] runs, the LastFocusedEditor suppression is vetoed for all project sessions.
   */
  fun onSyncFromBackendFinished(lifetime: Lifetime, action: () -> Unit) {
    // If this session has no state, there is nothing to wait for, so the action runs immediately.
    val backend = backendToGateway[session] ?: run {
      action()
      return
    }

    if (!backend.syncFromBackendInProgress.value) action()
    else bindSyncStateToLifetime(backend, lifetime, action)
  }

  private fun bindSyncStateToLifetime(backend: StateForBackend, lifetime: Lifetime, action: () -> Unit) {
    require(backend.syncFromBackendInProgress.value)
    // The nested lifetime lets the handler unsubscribe itself, so the action runs at most once
    // even if later syncs flip the flag again.
    val motivatedLifetime = lifetime.createNested()
    backend.syncFromBackendInProgress.advise(motivatedLifetime.lifetime) { isSyncing ->
      if (!isSyncing) {
        // sync from backend has finished, perform the action
        motivatedLifetime.terminate()
        // The vetoes last only for the duration of the action and are released when this block
        // exits.
        Lifetime.using { actionLt ->
          for (session in session.projectSessions) {
            val suppressor = LastFocusedEditorSuppressor.getInstance(session)
            suppressor.vetoSuppression(actionLt, "doAfterSyncFinished")
          }

          // The flag is reset in finally so an exception from the action does not permanently
          // block syncFromBackend.
          try {
            isInAfterFinishedCallback = true
            action()
          }
          finally {
            isInAfterFinishedCallback = false
          }
        }
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(RiderBackendInteractionHelper::class.java)

    fun getInstance(project: Project): RiderBackendInteractionHelper = getInstance(project.frontendProjectSession.appSession)

    fun getInstance(session: ClientAppSession): RiderBackendInteractionHelper = session.service()
  }
}
