package com.jetbrains.rider.clrmd

import com.jetbrains.rd.platform.diagnostics.ThreadDumpResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Collects CLR thread dumps per pid, throttling repeated requests for the same pid.
 */
internal object ClrStackWorkerUtil {

  //region collect thread dump
  internal suspend fun requestThreadDumpForClrProcesses(
    request: CollectThreadDumpRequest,
    pids: Array<Long>,
    customDumpDir: File?
  ): Map<Long, ThreadDumpResult?> = mutableMapOf<Long, ThreadDumpResult?>().apply {
    val suppressThrottling = request.suppressThrottling

    for (pid in pids) {
      if (suppressThrottling) {
        this[pid] = collectStackTracesWithLogs(request, pid, customDumpDir)
      }
      else {
        // check if we are not dos-ing the user
        if (throttlingSet.add(pid)) {
          // there were no data collection for this pid configuration recently, so
          // (1) remember we've collected, (2) launch data collection (3) and remove from the throttling set AFTER the throttlingTimeout
          this[pid] = try {
            collectStackTracesWithLogs(request, pid, customDumpDir)
          }
          finally {
            // Runs even if collection throws or is cancelled, so a pid is never left in the
            // throttling set for good. UNDISPATCHED starts the delay at once on the caller's
            // thread.
            GlobalScope.launch(dispatcher, start = CoroutineStart.UNDISPATCHED) {
              delay(getThrottlingTimeout().toDuration(DurationUnit.MILLISECONDS))
            }.invokeOnCompletion { throttlingSet.remove(pid) }
          }
        }
        // data collection is already preformed recently for this pid configuration recently
        else {
          logger.info("Stack traces collection for $pid ws skipped, because the previous dump was collected less than  " +
                      "${getThrottlingTimeout()}ms ago. Request: $request")
          // Skipped pids still get an entry, mapped to null, so every requested pid is in the
          // result.
          this[pid] = null
        }
      }
    }
  }

  private suspend fun collectStackTracesWithLogs(request: CollectThreadDumpRequest, pid: Long, customDumpDir: File?): ThreadDumpResult? {
    try {
      logger.info("Stack traces collection for $pid started. Request: $request")
      val dump = collectStackTraces(pid, customDumpDir)
      logger.info(
        "Stack traces collection for $pid finished ${if (dump != null) "successfully" else "unsuccessfully"}. " +
        "Request: $request"
      )
      return dump
    }
    catch (e: Throwable) {
      // An exception while the coroutine is still active is an ordinary failure and is logged, not
      // rethrown.
      if (coroutineContext.isActive) {
        logger.info("Stack traces collection for $pid finished with an exception. Request: $request", e)
      }
      else {
        logger.info("Stack traces collection for $pid was cancelled. Request: $request", e)
        // Rethrows the CancellationException when the caller was cancelled, so cancellation
        // propagates instead of being turned into a null result.
        coroutineContext.ensureActive()
      }
      return null
    }
  }

  //region throttling dump collection

  private val throttlingSet = ConcurrentHashMap<Long, Unit>().keySet(Unit)
  //endregion
  //endregion
}
