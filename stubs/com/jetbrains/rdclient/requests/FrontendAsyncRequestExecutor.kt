// Stand-in for the host client's executor of requests to the patch engine: this host has no patch engine, so requests are kept in order, as submitted, for the session.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdRequest
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import java.util.concurrent.CopyOnWriteArrayList

/** A request made of one protocol model; [isTransparent] requests change nothing undo sees. */
abstract class FrontendSimpleRequest(val isTransparent: Boolean = false, val isPhantom: Boolean = false) : FrontendAsyncRequest {
  override val patch: com.jetbrains.rd.ide.model.RdPatch get() = FrontendAsyncRequest.emptyPatch
  abstract fun createModel(): RdRequest
  abstract fun debugDescription(): String
}

open class FrontendAsyncRequestExecutor(val session: ClientAppSession, val scope: kotlinx.coroutines.CoroutineScope) {
  /** What sends the requests to the backend and handles its answers. */
  open val impl: FrontendAsyncRequestExecutorImpl by lazy { FrontendAsyncRequestExecutorOld(session) }

  init {
    // a patch the backend sends on its own is performed as it comes, on the protocol's thread, in the order of the wire
    (session as? com.jetbrains.rdclient.client.FrontendAppSession)?.protocol?.let { protocol ->
      protocol.documentsOperationModel.requestResponseModel.backendPatch.advise(protocol.lifetime) { (impl as? FrontendAsyncRequestExecutorOld)?.perform(it) }
    }
  }

  /** Sends [request] to the backend and waits until it is answered for good (done, failed or cancelled). */
  suspend fun executeRequest(request: FrontendAsyncRequest) = impl.executeRequest(request)

  /** Whether no request is waiting to be sent or answered. */
  fun isRequestQueueEmpty(): Boolean = impl.isRequestQueueEmpty()

  /** Decides whether a request the backend asked to repeat is sent again (extension point com.intellij.rdclient.requestRetryCustomizer). */
  open class RetryCustomizer {
    /** By default a request is not repeated. */
    open fun retry(request: FrontendAsyncRequest, response: com.jetbrains.rd.ide.model.RdRetryResponse): Boolean = false

    companion object {
      val EP_NAME = com.intellij.openapi.extensions.ExtensionPointName<RetryCustomizer>("com.intellij.rdclient.requestRetryCustomizer")
    }
  }

  /** The request models submitted so far, oldest first. */
  val submitted: MutableList<RdRequest> = CopyOnWriteArrayList()

  /** Waits for the requests applied ahead of the backend's answer; this host applies none ahead, so there is nothing to wait for. */
  suspend fun awaitSpeculativeRequests() {
  }

  /** Runs [action] once the patch engine is in step with the requests before; this host applies patches as they come, so at once. */
  suspend fun <T> synchronizeWithPatchEngine(action: suspend () -> T): T = action()

  /** Queues a request the front end has already carried out (or left to the backend alone) for the backend, its protocol model noted. */
  fun submitRequest(request: FrontendAsyncRequest) {
    val model = when (request) {
      is FrontendSimpleRequest -> request.createModel().also { LOG.info("Request submitted: ${request.debugDescription()}") }
      is FrontendAsyncRequestWithImmediateResult -> request.createModel().also { LOG.info("Request submitted: ${request.debugDescription()}") }
      is com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest -> request.createModel()
      else -> com.jetbrains.rd.ide.model.RdApplyPatchRequest(request.patch)
    }
    submitted.add(model)
    impl.submitRequest(request)
  }

  companion object {
    private val LOG = Logger.getInstance(FrontendAsyncRequestExecutor::class.java)

    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor =
      session.getService(FrontendAsyncRequestExecutor::class.java) ?: error("No request executor for $session")
  }
}
