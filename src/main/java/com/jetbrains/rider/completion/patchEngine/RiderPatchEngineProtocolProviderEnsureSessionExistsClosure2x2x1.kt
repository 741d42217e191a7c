/*
 * A suspendable function object that, when invoked, submits a completion termination request for
 * one text control through the frontend request executor. The coroutine scope it receives is not
 * used.
 */
package com.jetbrains.rider.completion.patchEngine

import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.completion.patchEngine.requests.RiderCompletionTerminationRequest
import kotlinx.coroutines.CoroutineScope

internal class RiderPatchEngineProtocolProviderEnsureSessionExistsClosure2x2x1(
  private val textControlId: TextControlId,
  private val requestExecutor: FrontendAsyncRequestExecutor
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    requestExecutor.submitRequest(RiderCompletionTerminationRequest(textControlId))
  }
}
