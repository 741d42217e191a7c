package com.jetbrains.rider.actions

import kotlinx.coroutines.CompletableDeferred

/** The continuation of a backend action: waits until its execution session ends. */
class RdClientActionPresentationUpdateHostExecuteClosure1x1(private val completer: CompletableDeferred<Unit>) : suspend () -> Unit {
  override suspend fun invoke() = completer.await()
}
