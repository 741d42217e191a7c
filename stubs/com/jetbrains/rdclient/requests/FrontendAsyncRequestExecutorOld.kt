// Stand-in for the host client's request executor proper: a session's requests go to the backend one at a time, in the
// order submitted, over the request-response model, on the UI thread; an answer is applied, asked again or recovered from.
package com.jetbrains.rdclient.requests

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdEditorVersion
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchEditorVersion
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rdclient.document.getEditorSynchronizer
import com.jetbrains.rdclient.editors.toEditorOrNull
import com.jetbrains.rd.ide.model.RdRequestInfo
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rd.ide.requests.SpeculativelyEqualsResult
import com.jetbrains.rd.platform.protocol.IRdDispatcher
import com.jetbrains.rd.util.threading.coroutines.asCoroutineDispatcher
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rdclient.protocol.PermittedModalitiesImpl
import com.jetbrains.rdclient.requests.recovering.RecoveringStrategy
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchItemPerformOnlyHandler

/** A request's state: pending until it is done, failed or cancelled, and then it stays so. */
class RequestStatus private constructor(state: State) {
  enum class State { Pending, Completed, Failed, Cancelled }

  @Volatile var state: State = state
    private set
  internal val finished = CompletableDeferred<Unit>()

  constructor() : this(State.Pending)

  val isCompleted: Boolean get() = state != State.Pending

  /** Waits until the request is done, failed or cancelled. */
  suspend fun await() = finished.await()

  /** Cancels a pending request; the status itself. */
  fun cancel(): RequestStatus = apply { finish(State.Cancelled) }

  internal fun finish(to: State) = synchronized(this) {
    if (state == State.Pending) {
      state = to
      finished.complete(Unit)
    }
  }

  override fun equals(other: Any?) = other is RequestStatus && other.state == state
  override fun hashCode() = state.hashCode()
  override fun toString() = state.toString()

  companion object {
    val COMPLETED = RequestStatus(State.Completed)
  }
}

abstract class FrontendAsyncRequestExecutorImpl(val session: ClientAppSession) {
  abstract suspend fun executeRequest(request: FrontendAsyncRequest)
  abstract fun isRequestQueueEmpty(): Boolean
  abstract fun submitRequest(request: FrontendAsyncRequest)
}

open class FrontendAsyncRequestExecutorOld(session: ClientAppSession) : FrontendAsyncRequestExecutorImpl(session) {
  private val queue = Channel<FrontendAsyncRequest>(Channel.UNLIMITED)
  /** The requests submitted and not yet through, in the order submitted; one whose status is final counts as through (its waiter may run first). */
  private val pending: MutableSet<FrontendAsyncRequest> = java.util.concurrent.CopyOnWriteArraySet()
  /** Requests are handled on the protocol's dispatcher (it runs on the UI thread, or on a thread pumping its queue). */
  private val worker by lazy {
    val dispatcher = (session.protocol.scheduler as? IRdDispatcher)?.asCoroutineDispatcher ?: Dispatchers.EDT
    FrontendAsyncRequestExecutor.getInstance(session).scope.launch(dispatcher) { for (request in queue) process(request) }
  }

  override suspend fun executeRequest(request: FrontendAsyncRequest) {
    submitRequest(request)
    allowPumpProtocolUnderCurrentModality()
    request.status.finished.await()
  }

  override fun isRequestQueueEmpty(): Boolean = pending.all { it.status.isCompleted }

  open fun allowPumpProtocolUnderCurrentModality() = PermittedModalitiesImpl(application).allowPumpProtocolUnderCurrentModality()

  /** Queues [request] for the backend. */
  override fun submitRequest(request: FrontendAsyncRequest) {
    pending.add(request)
    application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).requestSubmitted(session, request)
    queue.trySend(request)
    worker
  }

  private suspend fun process(request: FrontendAsyncRequest) {
    val model = session.protocol.documentsOperationModel.requestResponseModel
    val rebaseSession = FrontendRebaseSession(session)
    val start = System.currentTimeMillis()
    var response: RdResponse? = null
    try {
      while (!request.status.isCompleted) {
        val about = (request as? FrontendSimpleRequest)?.createModel()
        response = model.request.startSuspending(RdRequestInfo(request.id, kindOf(request), describe(request), about?.textControlId, about?.lookupSessionId, request.patch))
        val delta = System.currentTimeMillis() - start
        when (response) {
          is RdSuccessResponse -> {
            answering = request
            try { backendChanged(response.patch) } finally { answering = null }
            val redone = handleBackendResult(request, response, rebaseSession, delta, false)
            if (redone > 0) LOG.info("Requests redone on the answer to ${describe(request)}: $redone")
            request.status.finish(RequestStatus.State.Completed)
          }
          is RdRetryResponse -> {
            handleRetry(request, response)
            if (!request.status.isCompleted) delay(RETRY_DELAY_MS)
          }
          is RdFailureResponse -> {
            handleFailure(response, request, rebaseSession, delta)
            request.status.finish(RequestStatus.State.Failed)
          }
        }
      }
    }
    catch (e: Exception) {
      if (e is kotlinx.coroutines.CancellationException) request.status.cancel()
      else {
        LOG.warn("Request ${describe(request)} failed", e)
        application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC).problemOccurred(session, e)
      }
      request.status.finish(RequestStatus.State.Failed)
    }
    finally {
      pending.remove(request)
    }
    response?.let {
      val listeners = application.messageBus.syncPublisher(FrontendAsyncRequestListener.TOPIC)
      listeners.requestCompleted(session, request, it)
      listeners.responsesExecuted(session, listOf(it))
    }
  }

  /** The request whose answer's patch is being handed on, if any. */
  private var answering: FrontendAsyncRequest? = null

  /** What the backend changed on its own goes item by item, on the protocol's thread, to the registered handlers of the item's type; this host's patch engine applies nothing more. */
  open suspend fun backendChanged(patch: RdPatch) = perform(patch)

  /** Hands [patch]'s items to the registered handlers of their types, as done for the request being answered, if any. */
  fun perform(patch: RdPatch) {
    if (patch.changes.isNotEmpty()) LOG.info("Backend changed ${patch.changes.size} items")
    val context = FrontendRdPatchHandlerContext(session, patch, PatchItemOperationType.Perform, answering)
    for (item in patch.changes) for (handler in FrontendRdPatchItemPerformOnlyHandler.EP_NAME.extensionList) {
      val type = handler.javaClass.genericInterfaces.filterIsInstance<java.lang.reflect.ParameterizedType>().firstOrNull()?.actualTypeArguments?.get(1)
      @Suppress("UNCHECKED_CAST")
      if ((type as? Class<*>)?.isInstance(item) == true) (handler as FrontendRdPatchItemPerformOnlyHandler<*, RdPatchItem>).perform(item, context)
    }
  }

  open fun speculativelyEquals(speculatedPatch: RdPatch, backendPatch: RdPatch?, request: FrontendAsyncRequestWithImmediateResult,
                               isBatchMode: Boolean): SpeculativelyEqualsResult =
    com.jetbrains.rd.ide.requests.speculativelyEquals(speculatedPatch, backendPatch, !isBatchMode)

  /**
   * When the backend did otherwise than a request the front end carried out ahead, the front end takes its result on the
   * requests made since (none of them sent yet): those are undone, newest first, each document and editor they changed
   * back at the version, text and caret it found; each document the request left then gets the backend's text, and its
   * editors the backend's caret, at the backend's versions (a document changed here otherwise since is left as it is);
   * then each later request is redone, in order, through [rebaseSession], the patch of its redo the one it goes to the
   * backend with. The number of requests redone.
   */
  open fun handleBackendResult(request: FrontendAsyncRequest, response: RdSuccessResponse, rebaseSession: FrontendRebaseSession,
                               delta: Long, isBatchMode: Boolean): Int {
    val immediate = request as? FrontendAsyncRequestWithImmediateResult ?: return 0
    if (speculativelyEquals(immediate.patch, response.patch, immediate, isBatchMode) == SpeculativelyEqualsResult.Equal) return 0
    var redone = 0
    // on the UI thread, where keys are typed: no key comes in between
    application.invokeAndWait {
      val later = pending.dropWhile { it !== request }.drop(1).filterIsInstance<FrontendAsyncRequestWithImmediateResult>()
      application.runWriteAction { later.asReversed().forEach { undo(it.patch) } }
      take(immediate.patch, response.patch)
      later.forEach { rebaseSession.redo(it) }
      redone = later.size
    }
    return redone
  }

  /** Takes back what [patch] did: each document it changed, then each editor, back at the version (text, caret) it found. */
  private fun undo(patch: RdPatch) {
    for (before in patch.expectedItemVersions.sortedBy { it !is RdPatchDocumentVersion }) when (before) {
      is RdPatchDocumentVersion -> (com.jetbrains.rdclient.document.FrontendDocumentHost.getInstance(session).getSynchronizer(before.id)
        as? com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer)?.takeOtherSideText(before.version as RdDocumentVersion, before.text)
      is RdPatchEditorVersion -> if (before.caretOffset != null) (before.id.toEditorOrNull()?.getEditorSynchronizer()
        as? com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer)?.takeOtherSideCaret(before.version as RdEditorVersion, before.caretOffset)
    }
  }

  /** Gives each document [left] left at its version the text of [backend], and its editors the backend's caret, at the backend's versions. */
  private fun take(left: RdPatch, backend: RdPatch) {
    val versions = left.updatedItemVersions.associateBy { it.id }
    val documents = com.jetbrains.rdclient.document.FrontendDocumentHost.getInstance(session)
    val taken = mutableSetOf<Any>()
    for (version in backend.updatedItemVersions.filterIsInstance<RdPatchDocumentVersion>()) {
      val synchronizer = documents.getSynchronizer(version.id) as? com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer ?: continue
      if (synchronizer.version != (versions[version.id] as? RdPatchDocumentVersion)?.version) continue
      application.runWriteAction { synchronizer.takeOtherSideText(version.version as RdDocumentVersion, version.text) }
      taken.add(version.id)
    }
    for (version in backend.updatedItemVersions.filterIsInstance<RdPatchEditorVersion>()) {
      if (version.id.documentId !in taken || version.caretOffset == null) continue
      val synchronizer = version.id.toEditorOrNull()?.getEditorSynchronizer() as? com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer ?: continue
      synchronizer.takeOtherSideCaret(version.version as RdEditorVersion, version.caretOffset)
    }
  }

  /** The request is asked again when a retry customizer wants it, otherwise cancelled. */
  open fun handleRetry(request: FrontendAsyncRequest, response: RdRetryResponse) {
    if (FrontendAsyncRequestExecutor.RetryCustomizer.EP_NAME.extensionList.none { it.retry(request, response) }) request.status.cancel()
  }

  /** The backend could not apply the request, so the sides may differ: the session's recovering strategy is run. */
  open fun handleFailure(response: RdFailureResponse, request: FrontendAsyncRequest, rebaseSession: FrontendRebaseSession, delta: Long) {
    LOG.warn("Request ${describe(request)} failed on the backend: ${response.message}")
    val strategy = session.getService(RecoveringStrategy::class.java) ?: return
    FrontendAsyncRequestExecutor.getInstance(session).scope.launch { strategy.recover() }
  }

  private fun kindOf(request: FrontendAsyncRequest): String =
    ((request as? FrontendSimpleRequest)?.createModel() ?: (request as? FrontendAsyncRequestWithImmediateResult)?.createModel() ?: request).javaClass.simpleName

  private fun describe(request: FrontendAsyncRequest): String =
    (request as? FrontendSimpleRequest)?.debugDescription() ?: (request as? FrontendAsyncRequestWithImmediateResult)?.debugDescription() ?: request.toString()

  companion object {
    private val LOG = Logger.getInstance(FrontendAsyncRequestExecutorOld::class.java)
    private const val RETRY_DELAY_MS = 100L

    @JvmStatic
    fun getInstance(session: ClientAppSession): FrontendAsyncRequestExecutorOld =
      FrontendAsyncRequestExecutor.getInstance(session).impl as FrontendAsyncRequestExecutorOld
  }
}
