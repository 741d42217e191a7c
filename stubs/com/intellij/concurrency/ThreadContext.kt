// Stand-in for the host platform's thread context: the coroutine context code on a thread runs in; this host keeps none.
package com.intellij.concurrency

object ThreadContext {
  /** Runs [action] with the thread's context cleared; there is none to clear here. */
  @JvmStatic
  fun <T> resetThreadContext(action: () -> T): T = action()
}
