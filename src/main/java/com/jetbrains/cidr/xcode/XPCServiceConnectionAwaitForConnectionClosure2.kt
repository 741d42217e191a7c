/*
 * Used as the withTimeout block in awaitForConnection, so the timeout bounds the wait for a
 * connection.
 */
package com.jetbrains.cidr.xcode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

/**
 * Suspends until the latch emits its first value.
 */
internal class XPCServiceConnectionAwaitForConnectionClosure2(private val latch: MutableSharedFlow<Unit>) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    latch.first()
  }
}
