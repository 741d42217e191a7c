/*
 * Keeps the tracker's isFrozen flag current by checking whether a probe job finishes within a
 * timeout. A non-positive timeout turns tracking off and clears the flag. Otherwise the flag is
 * raised while the shell model is not yet initialized and while the current project's backend has
 * not loaded. After that, an endless loop repeatedly launches session.frozenValueJob() and records
 * whether it ran past the timeout. A new project session value cancels the previous loop, and a
 * null session clears the flag.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.jetbrains.rider.protocol.projectSessionFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal class FrozenTrackerInitWatcher(
  private val tracker: RiderPatchEngineBackendIsFrozenTracker,
  private val scope: CoroutineScope,
  private val session: ClientAppSession
) {

  suspend operator fun invoke(timeout: Int) {
    if (timeout <= 0) {
      tracker.isFrozen.set(false)
      return
    }

    val shellModel = session.protocol.rdShellModel
    val initialized = shellModel.initialized
    // The flag is raised before the wait on the EDT, so callers see the backend as frozen until
    // the shell model reports initialized.
    if (!initialized.valueOrDefault(false)) {
      tracker.isFrozen.set(true)
      withContext(Dispatchers.EDT) {
        initialized.awaitInitialized()
      }
    }

    // collectLatest cancels the probing loop of the previous session whenever a new session value
    // arrives; the loop never ends on its own.
    session.projectSessionFlow.collectLatest { projectSession ->
      if (projectSession == null) {
        tracker.isFrozen.set(false)
        return@collectLatest
      }

      val backendLoadedFlow = SolutionLifecycleHost.getInstance(projectSession.project).isBackendLoadedFlow
      if (!backendLoadedFlow.value) {
        tracker.isFrozen.set(true)
      }
      backendLoadedFlow.filter { it }.first()
      // Each pass joins the job even after a timeout, so at most one probe runs at a time; a quick
      // probe is followed by a 100 ms pause, a slow one by an immediate new probe.
      while (true) {
        val job = scope.launch(start = CoroutineStart.UNDISPATCHED) { session.frozenValueJob() }
        // The backend counts as frozen when the job does not finish within the timeout
        val isFrozenValue = select<Boolean> {
          job.onJoin { false }
          onTimeout(timeout.toLong()) { true }
        }
        tracker.isFrozen.set(isFrozenValue)
        job.join()

        if (!isFrozenValue) {
          delay(100)
        }
      }
    }
  }
}
