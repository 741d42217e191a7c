// Stand-in for the host platform's AsyncPromise: a result set once (value, error or cancellation) that callers await.
package org.jetbrains.concurrency

import kotlinx.coroutines.CompletableDeferred

open class AsyncPromise<T> : Promise<T>(java.util.concurrent.CompletableFuture()), CancellablePromise<T> {
  internal val deferred = CompletableDeferred<T>()

  fun setResult(result: T?) {
    @Suppress("UNCHECKED_CAST")
    deferred.complete(result as T)
  }

  fun setError(error: Throwable): Boolean = deferred.completeExceptionally(error)

  override fun cancel(): Boolean = deferred.cancel().let { true }

  override fun isDone(): Boolean = deferred.isCompleted

  /** Calls [handler] with the value once it is set (at once when it is set already); not on an error or cancellation. */
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  override fun onSuccess(handler: java.util.function.Consumer<in T>): AsyncPromise<T> = apply {
    deferred.invokeOnCompletion { if (it == null) handler.accept(deferred.getCompleted()) }
  }

  // the promise's own callbacks (then, onProcessed) see the value, the error or the cancellation too
  @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
  private val mirror = deferred.invokeOnCompletion { error ->
    if (error == null) future.complete(deferred.getCompleted()) else future.completeExceptionally(error)
  }
}

/** Waits for the promise's value; its error is thrown. */
suspend fun <T> AsyncPromise<T>.await(): T = deferred.await()

/** A promise its receiver may cancel. */
interface CancellablePromise<T> {
  fun cancel(): Boolean
  fun isDone(): Boolean
}
