// Stand-in for the host client's executor of requests to the patch engine: this host has no patch engine, so requests are kept in order, as submitted, for the session.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RdRequest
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
    pending[request.id] = request
    listeners().requestSubmitted(session, request)
  }

  private val pending = java.util.concurrent.ConcurrentHashMap<Long, FrontendAsyncRequest>()

  private fun listeners() = com.intellij.openapi.application.ApplicationManager.getApplication().messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC)

  /** Takes the backend's [response] to a submitted request: tells the listeners it completed and then that it was executed. */
  fun responseReceived(response: com.jetbrains.rd.ide.model.RdResponse) {
    val request = pending.remove(response.requestId) ?: return LOG.warn("Response to an unknown request ${response.requestId}")
    listeners().requestCompleted(session, request, response)
    listeners().responsesExecuted(session, listOf(response))
  }

  /** Tells the listeners the patch engine failed, which ends every request still waiting. */
  fun problemOccurred(throwable: Throwable) {
    pending.clear()
    listeners().problemOccurred(session, throwable)
  }

  companion object {
    private val LOG = Logger.getInstance(FrontendAsyncRequestExecutor::class.java)

    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutor =
      session.getService(FrontendAsyncRequestExecutor::class.java) ?: error("No request executor for $session")
  }
}
