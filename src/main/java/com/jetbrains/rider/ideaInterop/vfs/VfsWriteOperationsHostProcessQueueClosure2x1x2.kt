package com.jetbrains.rider.ideaInterop.vfs

import kotlinx.coroutines.CoroutineScope

// Run on the UI thread after the queued files were refreshed: the refresh callbacks already queued there have run
// once it returns, so the refresh counts as finished for the waiter.
internal class VfsWriteOperationsHostProcessQueueClosure2x1x2 : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
  }
}
