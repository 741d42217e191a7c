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

  /** Calls [handler] with the value once it is set (at once when it is set already); not on an error or cancellation. */
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  fun onSuccess(handler: java.util.function.Consumer<in T>): AsyncPromise<T> = apply {
    deferred.invokeOnCompletion { if (it == null) handler.accept(deferred.getCompleted()) }
  }

  /** Calls [handler] with the error (or the cancellation) once the promise ends without a value. */
  fun onError(handler: java.util.function.Consumer<in Throwable>): AsyncPromise<T> = apply {
    deferred.invokeOnCompletion { if (it != null) handler.accept(it) }
  }
}

/** Waits for the promise's value; its error is thrown. */
suspend fun <T> AsyncPromise<T>.await(): T = deferred.await()

/** A promise its receiver may cancel. */
interface CancellablePromise<T> {
  fun cancel(): Boolean
  fun isDone(): Boolean
}
