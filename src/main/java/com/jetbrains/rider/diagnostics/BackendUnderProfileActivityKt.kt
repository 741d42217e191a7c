/*
 * Holds helpers for the profiling activity: one detects a run from sources or a dev build, the
 * other removes the backend-profiling VM properties, clearing the global-profiler property only on
 * such builds.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.VMOptions
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.jetbrains.rider.protocol.InternalAutoBackendProfilingInfo

internal fun isDevBuild(): Boolean {
  return PluginManagerCore.isRunningFromSources() || AppMode.isRunningFromDevBuild()
}

// Resets the VM options that start the backend under the profiler
internal fun clearProfilingProperties() {
  VMOptions.setProperty(InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_RUN_WITH_SNAPSHOT, null)
  if (isDevBuild()) {
    VMOptions.setProperty(InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_PROFILER_USE_GLOBAL, null)
  }
}
