package com.jetbrains.rider.requests

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import com.jetbrains.rider.util.idea.RiderFlushQueueRequest
import kotlinx.coroutines.flow.MutableSharedFlow

// Each request event (submitted or answered) triggers a (debounced) recovery check; the recovery's own queue flushes do not.
internal class AutoRecoveringActivityExecuteClosure2x2x1x1(private val trigger: MutableSharedFlow<Unit>) : FrontendAsyncRequestListener {
  override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
    if (request !is RiderFlushQueueRequest) trigger.tryEmit(Unit)
  }

  override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
    if (request !is RiderFlushQueueRequest) trigger.tryEmit(Unit)
  }
}
