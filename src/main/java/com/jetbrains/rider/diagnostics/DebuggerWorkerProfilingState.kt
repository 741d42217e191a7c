package com.jetbrains.rider.diagnostics

/**
 * The profiling chosen for the debugger worker by ProfileDebuggerWorkerAction: null when the worker
 * runs without a profiler.
 */
object DebuggerWorkerProfilingState {
  @Volatile
  var currentArgs: ProfilerArgs? = null
}
