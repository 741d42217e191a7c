package com.jetbrains.rider.diagnostics.dotnetSelfProfiling

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation

/** The modal progress shown before a project exists stays until a later progress replaces it. */
internal class DotnetSelfProfilerRunnerProfilingSessionProgressShowProgressClosure1x1 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = awaitCancellation()
}

/** The background progress stays until the user cancels it or a later progress replaces it. */
internal class DotnetSelfProfilerRunnerProfilingSessionProgressShowProgressClosure1x2 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = awaitCancellation()
}

/** The progress ended first (cancelled by the user): the wait for the stop ends too. */
internal class DotnetSelfProfilerRunnerProfilingSessionProgressShowProfilingAndWaitForCancellationClosure2x1x1(
  private val stopJob: Job
) : suspend () -> Unit {
  override suspend fun invoke() = stopJob.cancel()
}

/** The stop came first: its progress is taken down. */
internal class DotnetSelfProfilerRunnerProfilingSessionProgressShowProfilingAndWaitForCancellationClosure2x1x2(
  private val showProgressJob: Job
) : suspend () -> Unit {
  override suspend fun invoke() = showProgressJob.cancel()
}

/** Shows the progress that matches each profiling status; while profiling, waits for the stop. */
internal class DotnetSelfProfilerRunnerStartProfilingSnapshotFileClosure2x1x1(
  private val progress: DotnetSelfProfilerRunner.ProfilingSessionProgress,
  private val waitForStop: suspend CoroutineScope.() -> Unit
) : suspend (DotnetSelfProfiler.ProfilingStatus) -> Unit {
  override suspend fun invoke(status: DotnetSelfProfiler.ProfilingStatus) = when (status) {
    DotnetSelfProfiler.ProfilingStatus.AttachToProcess -> progress.showAttachToProcess()
    DotnetSelfProfiler.ProfilingStatus.WaitForStop -> progress.showProfilingAndWaitForCancellation(waitForStop)
    DotnetSelfProfiler.ProfilingStatus.SavingSnapshot -> progress.showSavingSnapshot()
  }
}
