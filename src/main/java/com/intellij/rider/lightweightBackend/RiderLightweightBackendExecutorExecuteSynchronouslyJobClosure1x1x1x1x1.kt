package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import kotlinx.coroutines.CoroutineScope

// Sends the latency check impulse to the lightweight backend and suspends until it answers
internal class RiderLightweightBackendExecutorExecuteSynchronouslyJobClosure1x1x1x1x1(
  private val lightweightAppSession: ClientAppSession
) : suspend (CoroutineScope) -> Unit {
  /**
   * Completes only once the backend answers, so the caller's job stays active while it is
   * unresponsive.
   */
  override suspend fun invoke(scope: CoroutineScope) {
    lightweightAppSession.protocol.rdShellModel.syncImpulseToCheckLatency.startSuspending(Unit)
  }
}
