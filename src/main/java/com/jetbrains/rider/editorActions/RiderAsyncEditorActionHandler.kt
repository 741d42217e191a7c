/*
 * Runs the frontend part of an editor action under a watchdog that records diagnostics when the
 * action runs too long. withTimeout launches a single coroutine on GlobalScope that waits out the
 * timeout and then captures a frontend thread and coroutine dump. Across all handlers, it also
 * requests backend dumps at most once per throttle window. That job is added to the thread context
 * while the action block runs and is cancelled in a finally block. If the block ends with
 * ProcessCanceledException, whatever dumps were stored by then are logged as attachments.
 */
package com.jetbrains.rider.editorActions

import com.intellij.concurrency.currentThreadContext
import com.intellij.concurrency.installThreadContext
import com.intellij.diagnostic.ThreadDumper
import com.intellij.diagnostic.dumpCoroutines
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.util.application
import com.jetbrains.rd.ide.model.ActionCallStrategyKind
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rider.diagnostics.RiderThreadDumpUtils
import com.jetbrains.rider.diagnostics.ThreadDumpData
import kotlinx.collections.immutable.ImmutableSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes

class RiderAsyncEditorActionHandler(frontendId: String,
                                    baseHandler: EditorActionHandler,
                                    backendDeclaredStrategy: ActionCallStrategyKind
) : FrontendAsyncEditorActionHandler(frontendId, baseHandler, backendDeclaredStrategy) {
  /**
   * The value is a Duration, not a number of milliseconds: one day in unit test mode, otherwise
   * one minute.
   */
  private val frontendActionTimeoutInMillis: Duration by lazy {
    if (application.isUnitTestMode) 1.days else 1.minutes
  }
  /**
   * The minimum gap between backend dump requests, 600000 ms.
   */
  private val backendThreadDumpsCollectingThrottleDelay: Long by lazy { java.time.Duration.ofMinutes(10).toMillis() }

  override fun executeFrontend(editor: Editor,
                               caret: Caret?,
                               dataContext: DataContext,
                               baseHandler: EditorActionHandler,
                               frontendActionId: String) {
    withTimeout(frontendActionId) {
      super.executeFrontend(editor, caret, dataContext, baseHandler, frontendActionId)
    }
  }

  /**
   * Both references are written by the watchdog coroutine and read by the catch handler on the
   * caller's thread, so they are atomic.
   */
  internal fun withTimeout(frontendActionId: String, block: () -> Unit) {
    val frontendThreadDumpRef = AtomicReference<ThreadDumpData>()
    val backendThreadDumpRef = AtomicReference<ImmutableSet<ThreadDumpData>>()
    val cancellationJob = launchCancellationJob(GlobalScope, frontendThreadDumpRef, backendThreadDumpRef)
    try {
      // The block runs with the watchdog job in its thread context, on top of the context the
      // caller already had.
      installThreadContext(currentThreadContext() + cancellationJob, true) {
        runBlockWithThreadDumps(block, frontendThreadDumpRef, backendThreadDumpRef, frontendActionId)
      }
    }
    finally {
      // If the action finishes before the timeout, this cancels the pending delay, so no dumps are
      // taken.
      cancellationJob.cancel()
    }
  }

  // After the timeout, collects frontend thread dumps and (throttled) backend thread dumps
  private fun launchCancellationJob(scope: CoroutineScope,
                                    frontendThreadDumpRef: AtomicReference<ThreadDumpData>,
                                    backendThreadDumpRef: AtomicReference<ImmutableSet<ThreadDumpData>>): Job {
    // The dumps run on one IO worker, off the thread that runs the action.
    return scope.launch(Dispatchers.IO.limitedParallelism(1)) {
      delay(frontendActionTimeoutInMillis)
      val now = System.currentTimeMillis()
      val prevBackendThreadDumpsReportTime = lastBackendThreadDumpsReportTime.get()
      val frontendThreadDump = ThreadDumper.dumpThreadsToString() + System.lineSeparator() +
                               dumpCoroutines()
      frontendThreadDumpRef.set(ThreadDumpData("frontend_thread_dump.txt", frontendThreadDump))
      // The throttle is shared through a global timestamp, for example, prev=0 passes at once, but
      // a report made 300000 ms earlier is skipped. compareAndSet lets only one of several
      // concurrent watchdogs claim a window.
      if ((now - prevBackendThreadDumpsReportTime) < backendThreadDumpsCollectingThrottleDelay ||
          !lastBackendThreadDumpsReportTime.compareAndSet(prevBackendThreadDumpsReportTime, now)) {
        return@launch
      }
      val backendThreadDump: ImmutableSet<ThreadDumpData> =
        RiderThreadDumpUtils.requestBackendThreadDumpAsAttachments(requestDescription)
      // An empty result is not stored, so the reference stays null and no backend attachments are
      // added.
      if (backendThreadDump.isNotEmpty()) {
        backendThreadDumpRef.set(backendThreadDump)
      }
    }
  }

  private fun runBlockWithThreadDumps(actionBlock: () -> Unit,
                                      frontendThreadDumpRef: AtomicReference<ThreadDumpData>,
                                      backendThreadDumpRef: AtomicReference<ImmutableSet<ThreadDumpData>>,
                                      frontendActionId: String) {
    try {
      actionBlock.invoke()
    }
    catch (ex: Exception) {
      // Other exceptions are logged and rethrown. A ProcessCanceledException is logged with the
      // dumps and then swallowed.
      if (ex !is ProcessCanceledException) {
        logger.error(ex)
        throw ex
      }
      // Either dump may still be missing here if cancellation arrived before the timeout or while
      // the dumps were being collected.
      val allThreadDumps = mutableListOf<ThreadDumpData>()
      frontendThreadDumpRef.get()?.let {
        allThreadDumps.add(it)
      }
      backendThreadDumpRef.get()?.let {
        allThreadDumps.addAll(it)
      }
      logger.error(buildTimeoutMessage(frontendActionId, ex), *allThreadDumps.toAttachments())
    }
  }

  private fun MutableList<ThreadDumpData>.toAttachments() =
    map {
      Attachment(it.threadDumpName, it.threadDumpText)
    }.toTypedArray()

  private fun buildTimeoutMessage(frontendActionId: String, ex: ProcessCanceledException): String {
    val message = StringBuilder()
    message.append("Frontend execution of '$frontendActionId' took more than ${frontendActionTimeoutInMillis}")
      .append('\n')
    message.append(ex.stackTraceToString()).append('\n')
    return message.toString()
  }
}
