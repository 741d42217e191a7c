/*
 * Runs a suspending block inside a coroutine scope bound to the given lifetime. Alongside it, a
 * tracking job built from underReadLock and the outer scope runs on a single-thread IO dispatcher.
 */
package com.jetbrains.rider.completion.patchEngine

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.lifetimedCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class RiderPatchEngineProtocolProviderRunBlockingCancellableWithWriteLockTrackingClosure<T>(
  private val lifetime: Lifetime,
  private val block: suspend CoroutineScope.() -> T,
  private val underReadLock: Boolean
) : suspend (CoroutineScope) -> T {
  override suspend fun invoke(runBlockingScope: CoroutineScope): T = lifetimedCoroutineScope(lifetime) {
    // UNDISPATCHED runs the tracking job on the current thread up to its first suspension, before
    // block starts.
    val trackLockJob = launch(
      Dispatchers.IO.limitedParallelism(1),
      CoroutineStart.UNDISPATCHED,
      RiderPatchEngineProtocolProviderRunBlockingCancellableWithWriteLockTrackingJobClosure1x1x1(underReadLock, runBlockingScope)
    )
    try {
      return@lifetimedCoroutineScope this.block()
    }
    finally {
      // Cancelling in finally stops the tracking job whether block returns, throws or is
      // cancelled.
      trackLockJob.cancel()
    }
  }
}
