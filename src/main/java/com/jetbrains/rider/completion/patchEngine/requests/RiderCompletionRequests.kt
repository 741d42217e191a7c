package com.jetbrains.rider.completion.patchEngine.requests

import com.jetbrains.rd.ide.model.CompletionTriggerParameters
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rider.model.RdCompletionHoldingRequest
import com.jetbrains.rider.model.RdCompletionTerminationRequest
import com.jetbrains.rider.model.RdCompletionTriggeringRequest
import com.jetbrains.rider.model.RdSessionAvailabilityRequest

/** Holds the backend's completion for [textControlId] until the lookup the front end opens is bound to a session. */
class RiderCompletionHoldingRequest(val textControlId: TextControlId) : FrontendSimpleRequest(true) {
  override fun createModel(): RdRequest = RdCompletionHoldingRequest(textControlId)
  override fun debugDescription() = "Hold completion in $textControlId"
}

/** Asks the backend whether its completion session serves the lookup [lookupSessionId]. */
class RiderSessionAvailabilityRequest(val textControlId: TextControlId, val lookupSessionId: Int) : FrontendSimpleRequest(true) {
  override fun createModel(): RdRequest = RdSessionAvailabilityRequest(textControlId, lookupSessionId)
  override fun debugDescription() = "Session availability of lookup $lookupSessionId in $textControlId"
}

/** Starts the backend's completion session for the lookup [lookupSessionId]. */
class RiderCompletionTriggeringRequest(val textControlId: TextControlId, val lookupSessionId: Int, val parameters: CompletionTriggerParameters) : FrontendSimpleRequest(true) {
  override fun createModel(): RdRequest = RdCompletionTriggeringRequest(textControlId, lookupSessionId, parameters)
  override fun debugDescription() = "Trigger ${parameters.mode} completion of lookup $lookupSessionId in $textControlId"
}

/** Ends the backend's completion session of [textControlId]. */
class RiderCompletionTerminationRequest(val textControlId: TextControlId) : FrontendSimpleRequest(true) {
  override fun createModel(): RdRequest = RdCompletionTerminationRequest(textControlId)
  override fun debugDescription() = "Terminate completion in $textControlId"
}
