package com.jetbrains.rider.completion.patchEngine

import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Watches the write lock while a caller blocks under a read lock: when a write action starts waiting, the blocking
 * scope is cancelled so the read lock is let go.
 */
internal class RiderPatchEngineProtocolProviderRunBlockingCancellableWithWriteLockTrackingJobClosure1x1x1(
  private val underReadLock: Boolean,
  private val runBlockingScope: CoroutineScope
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    if (!underReadLock) return
    while (scope.isActive) {
      if (application.isWriteActionPending) {
        runBlockingScope.cancel("A write action is waiting")
        return
      }
      delay(10)
    }
  }
}
