// Stand-in for the host platform's Promise: a result that may come later.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

class Promise<T> internal constructor(val future: CompletableFuture<T>) {
  fun isSucceeded(): Boolean = future.isDone && !future.isCompletedExceptionally
}

fun <T> resolvedPromise(): Promise<T> = Promise(CompletableFuture.completedFuture<T>(null))

fun <T> resolvedPromise(result: T): Promise<T> = Promise(CompletableFuture.completedFuture(result))
