// Stand-in for the RPC framework's lifetime helpers: brackets, checks and coroutine scopes.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

fun Lifetime.assertAlive() {
  if (!isAlive) throw IllegalStateException("Lifetime is not alive: $this")
}

fun Lifetime.throwIfNotAlive() {
  if (!isAlive) throw CancellationException("Lifetime is not alive: $this")
}

/** A coroutine scope cancelled when this lifetime ends. */
val Lifetime.coroutineScope: CoroutineScope
  get() {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    onTermination { scope.cancel() }
    return scope
  }
