// Stand-in for the host client's listener of patch-engine requests: submitted, answered, their answers executed, or failed.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdResponse

interface FrontendAsyncRequestListener {
  fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {}

  fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {}

  fun responsesExecuted(session: ClientAppSession, responses: List<RdResponse>) {}

  fun problemOccurred(session: ClientAppSession, throwable: Throwable) {}

  companion object {
    @JvmField
    val TOPIC: Topic<FrontendAsyncRequestListener> = Topic(FrontendAsyncRequestListener::class.java)
  }
}
