// Stand-in for the host platform's Promise: a result that may come later.
package org.jetbrains.concurrency

import java.util.concurrent.CompletableFuture

open class Promise<out T> internal constructor(val future: CompletableFuture<@UnsafeVariance T>) {
  fun isSucceeded(): Boolean = future.isDone && !future.isCompletedExceptionally

  /** Calls [handler] with the result once there is one. */
  open fun onSuccess(handler: java.util.function.Consumer<in T>): Promise<T> = apply { future.thenAccept(handler) }

  /** Calls [handler] with the error if the promise fails. */
  fun onError(handler: java.util.function.Consumer<in Throwable>): Promise<T> = apply {
    future.whenComplete { _, error -> if (error != null) handler.accept(error) }
  }

  /** Calls [handler] once the promise is done: with the result, or with null when it failed. */
  fun onProcessed(handler: java.util.function.Consumer<in T?>): Promise<T> = apply {
    future.whenComplete { result, error -> handler.accept(if (error == null) result else null) }
  }

  /** A promise of what [f] makes of this one's result; failing when this one fails. */
  fun <R> then(f: (T) -> R): Promise<R> = Promise(future.thenApply { f(it) })

  /** A promise of the result of the promise [f] makes of this one's result. */
  fun <R> thenAsync(f: (T) -> Promise<R>): Promise<R> = Promise(future.thenCompose { f(it).future })
}

/** A promise of what [future] brings. */
fun <T> promiseOf(future: CompletableFuture<T>): Promise<T> = Promise(future)

fun <T> resolvedPromise(): Promise<T> = Promise(CompletableFuture.completedFuture<T>(null))

fun <T> resolvedPromise(result: T): Promise<T> = Promise(CompletableFuture.completedFuture(result))

/** An error to fail a promise with. */
fun createError(error: String, log: Boolean = false): RuntimeException = RuntimeException(error)

/** Not done yet: neither a result nor an error. */
val Promise<*>.isPending: Boolean get() = !future.isDone

object Promises {
  @JvmStatic
  fun <T> rejectedPromise(error: Throwable): Promise<T> = Promise(CompletableFuture.failedFuture(error))
}
