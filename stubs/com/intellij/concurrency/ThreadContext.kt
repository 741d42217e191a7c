// Stand-in for the host platform's thread context: the coroutine context code on a thread runs in; this host keeps none.
package com.intellij.concurrency

object ThreadContext {
  /** Runs [action] with the thread's context cleared; there is none to clear here. */
  @JvmStatic
  fun <T> resetThreadContext(action: () -> T): T = action()
}

private val installedContext = ThreadLocal<kotlin.coroutines.CoroutineContext?>()

/** The coroutine context installed on this thread (empty when none): a job in it cancels the thread's cancellation checks. */
fun currentThreadContext(): kotlin.coroutines.CoroutineContext = installedContext.get() ?: kotlin.coroutines.EmptyCoroutineContext

/** Runs [action] with [context] installed on this thread (over the current one unless [replace]), then the one before. */
fun <T> installThreadContext(context: kotlin.coroutines.CoroutineContext, replace: Boolean, action: () -> T): T {
  val before = installedContext.get()
  installedContext.set(if (replace) context else currentThreadContext() + context)
  try {
    return action()
  }
  finally {
    installedContext.set(before)
  }
}
