/*
 * Suspending helpers that turn rd async properties into coroutine waits. Each helper subscribes on
 * a fresh lifetime with a synchronous scheduler and resumes on the first matching value.
 */
@file:JvmName("SolutionInitializerActivityKt")

package com.jetbrains.rider.projectView

import com.jetbrains.rd.framework.impl.IAsyncProperty
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SynchronousScheduler
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal suspend fun <T : Any> IAsyncProperty<T>.awaitNextNotNullValue(): T {
  val result = LifetimeDefinition()
  try {
    return suspendCancellableCoroutine { contination ->
      this.adviseOn(result.lifetime, SynchronousScheduler) {
        // Null values are ignored, so the wait continues until a non-null value arrives.
        if (it != null) {
          contination.resume(it)
        }
      }
    }
  }
  finally {
    // Ending the lifetime drops the subscription, both after resuming and when the caller is
    // cancelled.
    result.terminate()
  }
}

internal suspend fun IAsyncProperty<Boolean>.awaitNextTrueValue(): Boolean {
  val result = LifetimeDefinition()
  try {
    return suspendCancellableCoroutine { contination ->
      this.adviseOn(result.lifetime, SynchronousScheduler) {
        // False values are ignored.
        if (it) {
          contination.resume(it)
        }
      }
    }
  }
  finally {
    result.terminate()
  }
}
