package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import com.intellij.openapi.project.Project
import com.jetbrains.rider.diagnostics.ProfilerArgs
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Suspending callable that runs one profiling session for a process and returns the snapshot file
 * it produces.
 */
internal class DotnetSelfProfilerRunnerStartProfilingClosure2(
  private val args: ProfilerArgs,
  private val info: ProfiledProcessInfo,
  private val projectProperty: StateFlow<Project?>,
  private val customDir: File?,
  private val compressFile: Boolean,
  private val waitForStop: suspend CoroutineScope.() -> Unit
) : suspend (CoroutineScope) -> File {
  override suspend fun invoke(scope: CoroutineScope): File {
    val profiler = DotnetSelfProfiler.getProfiler(args.kind)
    // Checked before the progress handle is opened, so a missing profiler fails without showing
    // progress.
    if (!profiler.exists()) {
      throw IllegalStateException("Failed to get profiler")
    }

    try {
      // The progress handle is closed once the snapshot file has been produced
      return DotnetSelfProfilerRunner.ProfilingSessionProgress(info, projectProperty).use { progress ->
        return@use DotnetSelfProfiler.startProfiling(info, args, customDir, compressFile,
                                                     DotnetSelfProfilerRunnerStartProfilingSnapshotFileClosure2x1x1(progress, waitForStop))
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (t: Throwable) {
      // Any other failure, including one thrown by the profiler start or the stop callback, surfaces as
      // one IllegalStateException with the cause kept.
      throw IllegalStateException("Failed to get snapshot", t)
    }
  }
}
