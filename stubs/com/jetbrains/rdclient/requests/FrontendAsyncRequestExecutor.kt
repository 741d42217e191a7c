// Stand-in for the host client's executor of requests to the patch engine: this host has no patch engine, so requests are kept in order, as submitted, for the session.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdRequest
import java.util.concurrent.CopyOnWriteArrayList

/** A request made of one protocol model; [isTransparent] requests change nothing undo sees. */
abstract class FrontendSimpleRequest(val isTransparent: Boolean) {
  abstract fun createModel(): RdRequest
  abstract fun debugDescription(): String
}

class FrontendAsyncRequestExecutor(val session: ClientAppSession) {
  /** The request models submitted so far, oldest first. */
  val submitted: MutableList<RdRequest> = CopyOnWriteArrayList()

  fun submitRequest(request: FrontendSimpleRequest) {
    LOG.info("Request submitted: ${request.debugDescription()}")
    submitted.add(request.createModel())
  }

  /** Waits for the requests applied ahead of the backend's answer; this host applies none ahead, so there is nothing to wait for. */
  suspend fun awaitSpeculativeRequests() {
  }

  /** Submits a request the front end has already carried out (or left to the backend alone), as its protocol model. */
  fun submitRequest(request: FrontendAsyncRequest) {
    val model = when (request) {
      is FrontendAsyncRequestWithImmediateResult -> request.createModel().also { LOG.info("Request submitted: ${request.debugDescription()}") }
      is com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest -> request.createModel()
      else -> com.jetbrains.rd.ide.model.RdApplyPatchRequest(request.patch)
    }
    submitted.add(model)
  }

  companion object {
    private val LOG = Logger.getInstance(FrontendAsyncRequestExecutor::class.java)

    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor =
      session.getService(FrontendAsyncRequestExecutor::class.java) ?: error("No request executor for $session")
  }
}
