/*
 * Suspends until the completion session holder publishes backend items, picking the light or full
 * item flow by the evaluation mode. In Light mode it first waits for the holder's sameContext flow
 * to reach this lookup session or a later one. It then checks that the session it reached is
 * exactly this one. The returned pair holds the lookup elements and an optional focus behaviour.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.ide.model.CompletionPatchEngineParameters
import com.jetbrains.rd.ide.model.FocusBehaviour
import com.jetbrains.rd.ide.model.RdEvaluationMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal class RiderPatchEngineProtocolProviderFetchBackendDataDataClosure(
  private val parametersModel: CompletionPatchEngineParameters,
  private val sessionHolder: CompletionSessionHolder,
  private val lookupSessionId: Int,
  private val appSession: ClientAppSession
) : suspend (CoroutineScope) -> Pair<List<LookupElement>, FocusBehaviour?> {
  override suspend fun invoke(scope: CoroutineScope): Pair<List<LookupElement>, FocusBehaviour?> {
    if (parametersModel.evaluationMode == RdEvaluationMode.Light) {
      RiderPatchEngineProtocolProvider.logger.trace { "Waiting for info on session actuality :: clientId=${appSession.clientId.value}, lookupSessionId=$lookupSessionId" }

      // Waits until the holder reports this lookup session or a later one
      val currentLookupSessionId = sessionHolder.sameContext.filter { it != null && lookupSessionId <= it }.first()
      // A later session also ends the wait above. For example, waiting for 5 while sameContext
      // emits 6 trips this only when assertions are enabled; otherwise it passes silently.
      assert(currentLookupSessionId == lookupSessionId) {
        "Lookup session ID is out of date during item counting :: lookupSessionId=$lookupSessionId, currentLookupSessionId=$currentLookupSessionId"
      }
    }

    val deferredBackendCompletion =
      if (parametersModel.evaluationMode != RdEvaluationMode.Light) {
        RiderPatchEngineProtocolProvider.logger.info("Waiting full items :: clientId=${appSession.clientId.value}, lookupSessionId=$lookupSessionId")
        // first() skips null emissions and suspends until the first non-null value, then stops
        // collecting.
        sessionHolder.fullItems.filterNotNull().first()
      }
      else {
        RiderPatchEngineProtocolProvider.logger.info("Waiting light items :: clientId=${appSession.clientId.value}, lookupSessionId=$lookupSessionId")
        sessionHolder.lightItems.filterNotNull().first()
      }
    return deferredBackendCompletion
  }
}
