package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.execution.process.OSProcessHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * Attaches to the profiled process and returns the result of disconnecting the dotTrace profiling session.
 */
internal class DotnetSelfProfilerDotTraceProfilingSessionCompanionStartSuccessClosure(
  private val progress: MutableSharedFlow<DotnetSelfProfiler.ProfilingStatus>,
  private val dotTraceProcess: OSProcessHandler
) : suspend (CoroutineScope) -> Boolean {
  override suspend fun invoke(scope: CoroutineScope): Boolean {
    progress.emit(DotnetSelfProfiler.ProfilingStatus.AttachToProcess)
    val profilingSession = DotnetSelfProfiler.DotTraceProfilingSession(scope.coroutineContext.job, dotTraceProcess)
    // Output is read only after this call, so the session created above exists before any process
    // events arrive.
    dotTraceProcess.startNotify()
    try {
      withContext(
        profilingSession.processChildJob,
        DotnetSelfProfilerDotTraceProfilingSessionCompanionStartSuccessClosure1x1(profilingSession, progress)
      )
    } catch (error: Throwable) {
      // Disconnect on failure too so the profiler session is not left attached; the original error
      // is rethrown.
      profilingSession.disconnect()
      throw error
    }
    // The returned value is whatever the disconnect reports.
    return profilingSession.disconnect()
  }
}
