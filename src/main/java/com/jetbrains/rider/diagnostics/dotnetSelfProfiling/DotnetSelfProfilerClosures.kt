package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.OSProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableSharedFlow

/** A memory snapshot reports no progress. */
internal class DotnetSelfProfilerCompanionGetMemorySnapshotClosure2 : suspend (DotnetSelfProfiler.ProfilingStatus) -> Unit {
  override suspend fun invoke(status: DotnetSelfProfiler.ProfilingStatus) {}
}

/** The profiler process ended before the disconnect exchange did: the exchange is dropped and no snapshot counts as saved. */
internal class DotnetSelfProfilerDotTraceProfilingSessionDisconnectClosure2x1x2(private val disconnectTask: Deferred<Boolean>) : suspend () -> Boolean {
  override suspend fun invoke(): Boolean {
    disconnectTask.cancel()
    return false
  }
}

/** The profiler's process, read line by line. */
internal class DotnetSelfProfilerCreateProfilerProcessHandlerClosure(cmd: GeneralCommandLine) : OSProcessHandler(cmd) {
  override fun readerOptions() = DotnetSelfProfilerCreateProfilerProcessHandlerReaderOptionsClosure1x1()
}

/** Logs what the profiler prints and how it ends. */
internal class DotnetSelfProfilerCreateProfilerProcessHandlerClosure2x1(private val cmd: GeneralCommandLine) : ProcessListener {
  override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
    logger.info("[${cmd.exePath}] ${event.text.trimEnd()}")
  }

  override fun processTerminated(event: ProcessEvent) {
    logger.info("Profiler process ${cmd.commandLineString} ended with exit code ${event.exitCode}")
  }

  companion object {
    private val logger = Logger.getInstance(DotnetSelfProfiler::class.java)
  }
}

/** Hands each profiling status to the caller's action, one at a time. */
internal class DotnetSelfProfilerStartProfilingFlowJobClosure2x1(
  private val flowBuffer: MutableSharedFlow<DotnetSelfProfiler.ProfilingStatus>,
  private val onStatusChange: suspend (DotnetSelfProfiler.ProfilingStatus) -> Unit
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = flowBuffer.collect { onStatusChange(it) }
}

/**
 * Once the profiler has started, tells the caller to wait for the stop; the next status is taken only
 * when the caller's handling of that one is done, so this returns when the user has stopped profiling.
 */
internal class DotnetSelfProfilerDotTraceProfilingSessionCompanionStartSuccessClosure1x1(
  private val profilingSession: DotnetSelfProfiler.DotTraceProfilingSession,
  private val progress: MutableSharedFlow<DotnetSelfProfiler.ProfilingStatus>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    profilingSession.waitForStart()
    progress.emit(DotnetSelfProfiler.ProfilingStatus.WaitForStop)
    progress.emit(DotnetSelfProfiler.ProfilingStatus.SavingSnapshot)
  }
}

/** Lists processes by name, then by pid. */
internal class DotnetSelfProfilingProcessesSpecialInlinedSortedByClosure : Comparator<ProfiledProcessInfo> {
  override fun compare(a: ProfiledProcessInfo, b: ProfiledProcessInfo): Int = compareValuesBy(a, b, { it.name }, { it.pid })
}
