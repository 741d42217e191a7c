/*
 * Supervises a separate CLR stack-collection worker process and uses it to write thread dumps to
 * files. The init block launches a loop that runs the worker through runWorker and restarts it
 * after each exit. The loop stops for good when a run lasts under 10 seconds. startWorker opens a
 * socket protocol, publishes its model in currentModel and clears it when the lifetime ends.
 * collectStackTraces first waits for isInitializedFlow, then either queries that model under a
 * mutex or falls back to collectStackTracesExec when no model is set.
 */
package com.jetbrains.rider.clrmd

import com.intellij.openapi.components.Service
import com.intellij.util.TimeoutUtil
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.platform.diagnostics.ThreadDumpResult
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.withLifetime
import com.jetbrains.rider.RiderEnvironment
import com.jetbrains.rider.model.clrStackWorker.ClrStackWorkerModel
import com.jetbrains.rider.model.clrStackWorker.CollectStackTracesArgs
import com.jetbrains.rider.model.clrStackWorker.CollectStackTracesResult
import com.jetbrains.rider.model.clrStackWorker.clrStackWorkerModel

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlin.io.resolve

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Service
internal class ClrWorkerHost(scope: CoroutineScope) : LifetimedService() {
  /**
   * Null means no worker is bound, so doCollectStackTraces takes the exec path. It is volatile
   * because it is written by startWorker and by termination cleanup, and read by callers on other
   * coroutines.
   */
  @Volatile
  private var currentModel: ClrStackWorkerModel? = null

  /**
   * Holding this lock means only one collectStackTraces request is in flight on the worker at a
   * time.
   */
  val setWorkerPidMutex = Mutex()

  /**
   * Callers suspend in collectStackTraces until this is true; the shown code sets it only when the
   * restart loop's job completes.
   */
  val isInitializedFlow = MutableStateFlow(false)

  init {
    scope.launch(dispatcher) {
      val myPid = ProcessHandle.current().pid()
      val workerLogsDirectory = RiderEnvironment.backendThreadDumpDir.resolve("WorkerLogs")
      while (true) {
        val startNs = System.nanoTime()
        try {
          runWorker(workerLogsDirectory, myPid)
        }
        catch (ce: CancellationException) {
          // If the scope itself was cancelled, this rethrows and ends the loop; any other
          // cancellation is logged and the worker is restarted.
          ensureActive()
          logger.error("ClrStackWorker was unexpectedly cancelled", Exception(ce))
        }
        catch (t: Throwable) {
          logger.error(t)
        }

        val exitTime = TimeoutUtil.getDurationMillis(startNs)
        // A run lasting 4 s ends the loop, while a run lasting 30 s leads to another restart.
        if (exitTime < java.util.concurrent.TimeUnit.SECONDS.toMillis(10)) {
          logger.error("ClrStack worker host exited unexpectedly less then in 10 seconds after process creation. Do not try to restart it")
          return@launch
        }
      }
    }.invokeOnCompletion {
      // This runs on normal completion, cancellation or failure alike; the throwable is ignored.
      markInitialized(this, it)
    }
  }

  private suspend fun runWorker(logDir: File, currentProcessPid: Long) {
    withLifetime(action = ClrWorkerHostRunWorkerClosure2(logDir, currentProcessPid, this))
  }

  private companion object {

    private fun markInitialized(host: ClrWorkerHost, e: Throwable?) {
      host.isInitializedFlow.value = true
    }

    private fun onWorkerClosed(model: ClrStackWorkerModel, host: ClrWorkerHost, stdOut: File, stdErr: File) {
      // Signals close to the worker model before dropping it, so later requests use the exec
      // fallback; the redirected output files are then deleted.
      model.close.fire(Unit)
      host.currentModel = null
      stdOut.delete()
      stdErr.delete()
    }

    private fun configureWorkerProcess(stdOut: File, stdErr: File, logDir: File, processBuilder: ProcessBuilder) {
      processBuilder.redirectOutput(stdOut)
      processBuilder.redirectError(stdErr)
      val environment = processBuilder.environment()
      environment["CLR_STACK_WORKER_LOG_DIR"] = logDir.absolutePath
      // Run worker in GC conserve memory mode
      environment["DOTNET_GCConserveMemory"] = "9"
    }
  }

  /**
   * Starts the worker process and binds its protocol model to the given lifetime
   * */
  internal fun startWorker(lifetime: Lifetime, out: File, err: File, logDir: File, currentProcessPid: Long): Process? {
    val marshallers = Serializers(IdeRootMarshallersProvider)

    // The worker learns this server's port through the --port argument below, and the wire shares
    // the worker's lifetime.
    val server = SocketWire.Server(lifetime, scheduler, null, "FrontendToClrStackWorker")

    val identities = Identities(IdKind.Server)

    val protocol = Protocol("FrontendToClrStackWorker", marshallers, identities, scheduler, server, lifetime)

    val model = protocol.clrStackWorkerModel
    currentModel = model

    // Ending the lifetime always unbinds the model and removes the out and err files.
    lifetime.onTermination {
      onWorkerClosed(model, this@ClrWorkerHost, out, err)
    }

    return startClrStackWorker(listOf("--port=" + server.port, "--parentPid=${currentProcessPid}")) {
      configureWorkerProcess(out, err, logDir, this)
    }
  }

  /**
   * Collect thread dumps for the given pid.
   * Writes the result in the given directory.
   *
   * @param pid pid of the process to collect thread dump for
   * @param dumpDirectory directory to write the result to
   *
   * @return thread dump result
   * @see ClrWorkerHost.runWorker
   */
  suspend fun collectStackTraces(pid: Long, dumpDirectory: File) : ThreadDumpResult? {
    return withContext(dispatcher) {
      // This suspends, without a timeout, until the flag becomes true.
      isInitializedFlow.first { it }
      doCollectStackTraces(pid, dumpDirectory)
    }
  }

  private suspend fun doCollectStackTraces(pid: Long, dumpDirectory: File) : ThreadDumpResult? {
    val model = currentModel ?: return collectStackTracesExec(pid, dumpDirectory)
    try {
      setWorkerPidMutex.withLock {
        // The pid is narrowed to Int for the protocol call, and the worker receives the timeout
        // value with each request.
        val stackTraces = model.collectStackTraces.startSuspending(CollectStackTracesArgs(pid.toInt(), getStackTraceTimeout()))
        return writeStackTraces(pid, dumpDirectory, stackTraces)
      }
    }
    catch (e: Throwable) {
      // Rethrows if the caller was cancelled, so cancellation is not logged as a failure.
      coroutineContext.ensureActive()
      logger.error("Failed to collect thread dumps for ${pid}.", e)
      return null
    }
  }

  private fun writeStackTraces(pid: Long, dumpDirectory: File, stackTraces: CollectStackTracesResult): ThreadDumpResult? {
    // Any error message yields null: "Timeout" is only a warning, and other messages are logged as
    // errors.
    stackTraces.errorMessage?.let { error ->
      if (error == "Timeout")
        logger.warn("Failed to collect stack dumps for ${pid} in ${getStackTraceTimeout()}ms")
      else
        logger.error("Failed to collect stack dumps for ${pid}. Error:" + error)
      return null
    }

    val expectedDumpFilePath = getDumpFileName(pid, dumpDirectory)
    // The file gets one summary line of counts, then a "Thread: id" line per thread with each
    // frame on a tab-indented "at" line.
    expectedDumpFilePath.printWriter().use { printWriter ->

      printWriter.append("Number of threads without frames: ${stackTraces.numberOfThreadsWithoutFrames}, Number of well known threads: ${stackTraces.numberOrWellKnownThreads}, Number of threads with damaged frame pointers: ${stackTraces.numberOfThreadsWithDamagedFramePointers}").append('\n')
      stackTraces.threads.forEach { thread ->
        printWriter.append("Thread: ${thread.id}").append('\n')
        thread.frames.forEach { frame ->
          printWriter.append("\tat ${frame}").append('\n')
        }
      }
    }
    return ThreadDumpResult(expectedDumpFilePath)
  }
}
