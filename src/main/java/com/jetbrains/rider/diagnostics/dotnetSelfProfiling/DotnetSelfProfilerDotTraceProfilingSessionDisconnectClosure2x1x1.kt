package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

internal class DotnetSelfProfilerDotTraceProfilingSessionDisconnectClosure2x1x1 : suspend (Boolean) -> Boolean {
  /**
   * Passes the flag through unchanged.
   */
  override suspend fun invoke(x: Boolean): Boolean = x
}
