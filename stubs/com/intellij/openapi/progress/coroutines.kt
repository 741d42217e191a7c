// Stand-in for the host platform's blocking bridge into coroutines.
package com.intellij.openapi.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

fun <T> runBlockingMaybeCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)

/** A scope for work an action starts: the current thread's context (its job, if any), run on the pooled threads. */
fun currentThreadCoroutineScope(): CoroutineScope =
  CoroutineScope(com.intellij.concurrency.currentThreadContext() + kotlinx.coroutines.Dispatchers.Default)
