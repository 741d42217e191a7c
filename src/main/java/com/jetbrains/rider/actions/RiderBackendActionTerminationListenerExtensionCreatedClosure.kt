package com.jetbrains.rider.actions

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionWaitingTooltip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Shows a hint for every tooltip the backend puts into the flow, for as long as the listener's
 * lifetime runs.
 */
internal class RiderBackendActionTerminationListenerExtensionCreatedClosure(
  private val flow: StateFlow<ActionWaitingTooltip?>,
  private val session: ClientAppSession
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val showHint = RiderBackendActionTerminationListenerExtensionCreatedClosure1x1(session)
    flow.collect { showHint(it) }
  }
}
