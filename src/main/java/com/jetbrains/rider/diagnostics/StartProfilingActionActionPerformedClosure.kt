package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotnetSelfProfilerRunner
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Profiles the backend with the action's kind until its stop action runs, then tells where the snapshot is;
 * a failure is logged and reported in a notification.
 */
internal class StartProfilingActionActionPerformedClosure(
  private val info: ProfiledProcessInfo,
  private val action: StartProfilingAction,
  private val backend: IProtocolHostWithBackend
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val snapshot = try {
      DotnetSelfProfilerRunner.startProfiling(info, ProfilerArgs(action.kind), backend.projectFlow,
                                              waitForStop = StartProfilingActionActionPerformedClosure1x1())
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      StartProfilingAction.logger.warn("Failed to profile $info", e)
      DotnetSelfProfilingCommon.notifyFailedToCaptureSnapshot(backend.projectFlow)
      return
    }
    if (snapshot != null) DotnetSelfProfilingCommon.showSnapshotSavedNotification(snapshot, backend.projectFlow.value)
  }
}
