package com.jetbrains.rider.completion.patchEngine

import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.completion.patchEngine.requests.RiderSessionAvailabilityRequest
import kotlinx.coroutines.CoroutineScope

/**
 * Once the availability request and those before it are through, the backend's completion session serves this
 * lookup: its id becomes the holder's same context, which light item fetches wait for.
 */
internal class RiderPatchEngineProtocolProviderEnsureSessionExistsClosure1x1(
  private val sessionAvailabilityRequest: RiderSessionAvailabilityRequest,
  private val requestExecutor: FrontendAsyncRequestExecutor,
  private val sessionHolder: CompletionSessionHolder
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    requestExecutor.awaitSpeculativeRequests()
    sessionHolder.sameContext.value = sessionAvailabilityRequest.lookupSessionId
  }
}
