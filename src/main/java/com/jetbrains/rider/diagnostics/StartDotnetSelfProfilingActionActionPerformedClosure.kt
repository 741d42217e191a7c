package com.jetbrains.rider.diagnostics

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.ProfiledProcessInfo
import com.jetbrains.rider.protocol.IProtocolHost
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation

/**
 * Profiles the chosen process until its stop action cancels the wait; startProfiling itself reports
 * the snapshot or the failure, which is only logged here.
 */
internal class StartDotnetSelfProfilingActionActionPerformedClosure(
  private val info: ProfiledProcessInfo,
  private val args: ProfilerArgs,
  private val host: IProtocolHost
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    try {
      StartDotnetSelfProfilingAction.startProfiling(info, args, host.projectFlow) { awaitCancellation() }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      Logger.getInstance(StartDotnetSelfProfilingAction::class.java).warn("Failed to profile $info", e)
    }
  }
}
