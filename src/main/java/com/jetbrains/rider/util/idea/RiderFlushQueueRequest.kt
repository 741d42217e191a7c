package com.jetbrains.rider.util.idea

import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rdclient.requests.FrontendSimpleRequest
import com.jetbrains.rider.model.RdFlushQueueRequest

/** A request that changes nothing: once the backend answers it, every request sent before it has been handled. */
class RiderFlushQueueRequest : FrontendSimpleRequest(isTransparent = true) {
  override fun createModel(): RdRequest = RdFlushQueueRequest()
  override fun debugDescription() = "Flush the request queue"
}
