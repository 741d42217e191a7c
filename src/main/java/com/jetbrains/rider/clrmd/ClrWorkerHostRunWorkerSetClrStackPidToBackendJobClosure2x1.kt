package com.jetbrains.rider.clrmd

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.CoroutineScope

/**
 * Tells every backend the worker's pid for as long as the worker runs; cancelling the job clears it
 * on each backend.
 */
internal class ClrWorkerHostRunWorkerSetClrStackPidToBackendJobClosure2x1(
  private val clrWorkerHost: ClrWorkerHost,
  private val pid: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    ApplicationManager.getApplication().protocolManager.protocolHostsFlow.collectEachLatest(SetClrStackPidCollector(clrWorkerHost, pid))
  }
}
