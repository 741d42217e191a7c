package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import kotlinx.coroutines.CoroutineScope

// Watches the backend with the freeze timeout read from the registry; the tracker's flow restarts it on every change.
internal class RiderPatchEngineBackendIsFrozenTrackerClosure1x2(
  private val tracker: RiderPatchEngineBackendIsFrozenTracker,
  private val session: ClientAppSession,
  private val scope: CoroutineScope
) : suspend (Int) -> Unit {
  override suspend fun invoke(timeout: Int) {
    FrozenTrackerInitWatcher(tracker, scope, session)(timeout)
  }
}
