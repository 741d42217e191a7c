// Stand-in for the RPC platform layer's lifetimes of host objects.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.rd.createLifetime
import com.jetbrains.rd.util.lifetime.Lifetime

/** A lifetime that ends when this (application, project, session, service) is disposed. */
fun Disposable.getLifetime(): Lifetime = createLifetime()


private val LIFETIME_KEY = com.intellij.openapi.util.Key.create<Lifetime>("rd.platform.lifetime")

/** The one lifetime of this (application, project, session) that ends when it is disposed. */
val Disposable.lifetime: Lifetime
  @JvmName("lifetimeOf") get() {
    val holder = this as? com.intellij.openapi.util.UserDataHolder ?: return createLifetime()
    return synchronized(holder) { holder.getUserData(LIFETIME_KEY) ?: createLifetime().also { holder.putUserData(LIFETIME_KEY, it) } }
  }

fun getApplicationOrNull(): Application? = ApplicationManager.getApplication()

/** A promise that is cancelled when this lifetime ends before it is done. */
fun <T> Lifetime.createNestedAsyncPromise(): org.jetbrains.concurrency.AsyncPromise<T> {
  val promise = org.jetbrains.concurrency.AsyncPromise<T>()
  onTermination { if (!promise.isDone()) promise.cancel() }
  return promise
}
