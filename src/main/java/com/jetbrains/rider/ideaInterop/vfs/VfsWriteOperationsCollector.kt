/*
 * Collects flow ticks by draining the host's queue, logging failures so the flow keeps running.
 */
package com.jetbrains.rider.ideaInterop.vfs

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.FlowCollector

internal class VfsWriteOperationsCollector(
  private val host: VfsWriteOperationsHost,
  private val scope: CoroutineScope
) : FlowCollector<Unit> {
  override suspend fun emit(value: Unit) {
    try {
      host.processQueue()
    } catch (ce: CancellationException) {
      // Cancellation is rethrown only if the scope itself is cancelled; otherwise it is swallowed.
      scope.ensureActive()
    } catch (e: Throwable) {
      host.logger.error("Failed to process queue", e)
    }
  }
}
