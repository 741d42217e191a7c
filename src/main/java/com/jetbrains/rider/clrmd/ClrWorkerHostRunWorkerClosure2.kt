/*
 * Runs one worker process and reports its output when it fails. Two temp log files for stdout and
 * stderr are created in logDir and passed to the host's worker start. A job is then launched with
 * the worker's pid while this coroutine waits for the process to exit. If the exit code is
 * nonzero, both files are read and logged as an error. The job is cancelled once the process has
 * exited.
 */
package com.jetbrains.rider.clrmd

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.util.io.awaitExit
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

internal class ClrWorkerHostRunWorkerClosure2(
  private val logDir: File,
  private val currentProcessPid: Long,
  private val clrWorkerHost: ClrWorkerHost,
) : suspend (CoroutineScope, Lifetime) -> Unit {
  override suspend fun invoke(scope: CoroutineScope, lt: Lifetime) {
    logDir.mkdirs()
    val stdOutFile = FileUtilRt.createTempFile(logDir, "stdout_$currentProcessPid", ".log", true, true)
    val stdErrFile = FileUtilRt.createTempFile(logDir, "stderr_$currentProcessPid", ".log", true, true)

    // When startWorker returns null, nothing is launched and the temp files stay as they are.
    val process = clrWorkerHost.startWorker(lt, stdOutFile, stdErrFile, logDir, currentProcessPid) ?: return
    val pid = process.pid()
    // UNDISPATCHED runs the block on the current thread up to its first suspension, so it starts
    // before awaitExit.
    val job = scope.launch(
      start = CoroutineStart.UNDISPATCHED,
      block = ClrWorkerHostRunWorkerSetClrStackPidToBackendJobClosure2x1(clrWorkerHost, pid),
    )

    val exitCode = process.awaitExit()
    if (exitCode != 0) {
      // Cancellation is rethrown so the coroutine still stops; any other read failure is logged as
      // a warning and gives null, printed as <NULL>.
      val stdOut = fun(): String? {
        return try {
          stdOutFile.readText()
        } catch (e: ProcessCanceledException) {
          throw e
        } catch (e: CancellationException) {
          throw e
        } catch (t: Throwable) {
          logger.warn(null as String?, t)
          null
        }
      }()
      val stdErr = fun(): String? {
        return try {
          stdErrFile.readText()
        } catch (e: ProcessCanceledException) {
          throw e
        } catch (e: CancellationException) {
          throw e
        } catch (t: Throwable) {
          logger.warn(null as String?, t)
          null
        }
      }()
      logger.error(
        "ClrStack.Worker exited with code $exitCode.\n" +
        "out: ${stdOut ?: "<NULL>"}\n" +
        "err: ${stdErr ?: "<NULL>"}"
      )
    }
    // Runs for every exit code, including 0.
    job.cancel()
  }
}
