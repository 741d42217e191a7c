/*
 * Bridges the backend's action-waiting tooltip property, for each protocol session, to a coroutine
 * that runs on the EDT. Every tooltip value is pushed into a StateFlow that starts at null. A
 * coroutine launched in the lifetime's scope receives that flow together with the session, and
 * both the advise and the coroutine end with the lifetime.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.ActionWaitingTooltip
import com.jetbrains.rd.ide.model.AsyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class RiderBackendActionTerminationListener : RootExtListener<AsyncActionsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: AsyncActionsModel) {
    val flow = MutableStateFlow<ActionWaitingTooltip?>(null)
    lifetime.coroutineScope.launch(Dispatchers.EDT,
                                   block = RiderBackendActionTerminationListenerExtensionCreatedClosure(flow, session))
    model.riderAsyncActionModel.actionWaitingTooltip.advise(lifetime) { updateTooltipFlow(flow, it) }
  }

  private fun updateTooltipFlow(flow: MutableStateFlow<ActionWaitingTooltip?>, tooltip: ActionWaitingTooltip) {
    // A StateFlow keeps only the latest value and skips any value equal to the current one.
    flow.value = tooltip
  }
}
