package com.intellij.rider.lightweightBackend

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Executes [request] while a watcher job for the lightweight backend runs on a single IO thread.
 * If the request fails before it is completed, it is cancelled and a flush job is started for the
 * lightweight session. The watcher job is cancelled afterwards in any case.
 */
internal class RiderLightweightBackendExecutorExecuteSynchronouslyJobClosure1x1x1x1(
  private val service: FrontendAsyncRequestExecutor,
  private val request: FrontendAsyncRequest,
  private val executor: RiderLightweightBackendExecutor,
  private val lightweightBackendPid: Long,
  private val start: Long,
  private val lightweightAppSession: ClientAppSession
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Limited to one thread so the monitor never runs concurrently with itself; it lives only as
    // long as the request below.
    val job = scope.launch(Dispatchers.IO.limitedParallelism(1)) {
      with(executor) { runThreadDumper(lightweightBackendPid, start) }
    }
    try {
      service.executeRequest(request)
    }
    catch (e: Exception) {
      // A request that already completed is left as is; only an unfinished one is cancelled and
      // triggers a flush.
      if (!request.status.isCompleted) {
        request.status = request.status.cancel()

        // UNDISPATCHED starts the flush body in the current thread before launch returns, so
        // flushJob is set with work already begun.
        executor.flushJob = executor.serviceScope.launch(
          start = CoroutineStart.UNDISPATCHED,
          block = RiderLightweightBackendExecutorExecuteSynchronouslyJobClosure1x1x1x1x1(lightweightAppSession)
        )
      }
    }
    // Runs after both success and a caught Exception; any other Throwable skips it and leaves
    // cancellation to the enclosing scope.
    job.cancel()
  }
}
