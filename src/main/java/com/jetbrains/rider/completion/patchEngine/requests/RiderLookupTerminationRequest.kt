package com.jetbrains.rider.completion.patchEngine.requests

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rider.model.RdLookupTerminationRequest

/** Tells the backend its lookup [lookupId] closed with no item chosen. */
class RiderLookupTerminationRequest(val lookupId: Int) : FrontendSimpleRequest(true) {
  override fun createModel(): RdRequest = RdLookupTerminationRequest(lookupId)
  override fun debugDescription() = "Terminate lookup $lookupId"
}
