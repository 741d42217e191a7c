package com.jetbrains.rider.completion.patchEngine.handlers

import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.completion.patchEngine.requests.RiderLookupTerminationRequest
import com.jetbrains.rider.editorActions.RiderLiveTemplateItemCompletionRequest

/** What follows a choice in a lookup the backend built: the running action goes on once the backend has answered the request. */
class RiderBackendLookupCreateItemHandlerSubmitLiveTemplateCompletionRequestClosure internal constructor(
  private val request: RiderLiveTemplateItemCompletionRequest
) : suspend () -> Unit {
  override suspend fun invoke() {
    request.status.await()
  }
}

/** In step with the patch engine, tells the backend its lookup [lookupId] closed with no choice. */
internal class RiderBackendLookupCreateItemHandlerPerformClosure1x1x1(
  private val lookupId: Int,
  private val executor: FrontendAsyncRequestExecutor
) : suspend () -> Unit {
  override suspend fun invoke() {
    executor.submitRequest(RiderLookupTerminationRequest(lookupId))
  }
}
