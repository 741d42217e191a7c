/*
 * For each emitted host, sends the worker pid to the backend under the host's shared mutex and
 * then marks the host initialized. It then suspends until cancelled, and on the way out resets the
 * backend pid to 0.
 */
package com.jetbrains.rider.clrmd

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.IProtocolHostWithBackend
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class SetClrStackPidCollector(
  private val clrWorkerHost: ClrWorkerHost,
  private val pid: Long,
) : FlowCollector<IProtocolHostWithBackend> {
  override suspend fun emit(host: IProtocolHostWithBackend) {
    val setClrStackWorkerPid = host.protocol.rdShellModel.setClrStackWorkerPid
    val mutex = clrWorkerHost.setWorkerPidMutex
    try {
      mutex.withLock {
        // The mutex keeps this pid update from overlapping other holders of setWorkerPidMutex.
        setClrStackWorkerPid.startSuspending(pid.toInt())
      }
      // Set only after the backend call has returned.
      clrWorkerHost.isInitializedFlow.value = true
      awaitCancellation()
    } finally {
      // Uses a non-suspending start with Lifetime.Eternal, because this runs while the coroutine
      // is being cancelled.
      setClrStackWorkerPid.start(Lifetime.Eternal, 0) // clear pid
    }
  }
}
