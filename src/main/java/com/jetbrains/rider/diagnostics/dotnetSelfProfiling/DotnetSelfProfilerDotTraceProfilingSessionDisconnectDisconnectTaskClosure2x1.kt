package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import kotlinx.coroutines.CoroutineScope

internal class DotnetSelfProfilerDotTraceProfilingSessionDisconnectDisconnectTaskClosure2x1(
  private val session: DotnetSelfProfiler.DotTraceProfilingSession
) : suspend (CoroutineScope) -> Boolean {
  /**
   * Suspends until the session has disconnected and returns its result.
   */
  override suspend fun invoke(scope: CoroutineScope): Boolean =
    session.disconnectAndWait()
}
