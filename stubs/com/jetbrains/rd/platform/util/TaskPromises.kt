// Stand-in for the RPC platform layer's bridge from a call's task to a promise.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.concurrency.AsyncPromise

/** A promise of the task's value: its fault or cancellation is the promise's error; it is cancelled when [lifetime] ends first. */
fun <T> IRdTask<T>.toAsyncPromise(lifetime: Lifetime): AsyncPromise<T> {
  val promise = lifetime.createNestedAsyncPromise<T>()
  result.advise(lifetime) {
    when (it) {
      is RdTaskResult.Success -> promise.setResult(it.value)
      is RdTaskResult.Cancelled -> promise.cancel()
      is RdTaskResult.Fault -> promise.setError(it.error)
    }
  }
  return promise
}
