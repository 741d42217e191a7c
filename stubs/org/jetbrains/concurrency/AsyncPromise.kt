// Stand-in for the host platform's AsyncPromise: a result set once (value, error or cancellation) that callers await.
package org.jetbrains.concurrency

import kotlinx.coroutines.CompletableDeferred

open class AsyncPromise<T> : CancellablePromise<T> {
  internal val deferred = CompletableDeferred<T>()

  fun setResult(result: T) {
    deferred.complete(result)
  }

  fun setError(error: Throwable): Boolean = deferred.completeExceptionally(error)

  override fun cancel(): Boolean = deferred.cancel().let { true }

  override fun isDone(): Boolean = deferred.isCompleted
}

/** Waits for the promise's value; its error is thrown. */
suspend fun <T> AsyncPromise<T>.await(): T = deferred.await()

/** A promise its receiver may cancel. */
interface CancellablePromise<T> {
  fun cancel(): Boolean
  fun isDone(): Boolean
}
