package com.jetbrains.rider.services

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/** Ends the wait of a modal progress shown until a lifetime ends: run at the lifetime's termination. */
internal class RiderGlobalProgressHostShowModalProgressClosure2x1x1(private val continuation: CancellableContinuation<Unit>) : () -> Unit {
  override fun invoke() {
    // The dialog may have been cancelled already; then there is nothing to resume.
    if (continuation.isActive) continuation.resume(Unit)
  }
}
