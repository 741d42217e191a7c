// Stand-in for the host client's ReentrancyGuard: runs an action unless it is already running on this thread.
package com.jetbrains.rdclient.util

class ReentrancyGuard {
  private val running = ThreadLocal.withInitial { false }

  /** Runs [action]; a call made while it runs (on the same thread) gets [defaultValue] instead. */
  fun <T> executeWithDefaultValueOnReentrancy(defaultValue: T, action: () -> T): T {
    if (running.get()) return defaultValue
    running.set(true)
    try {
      return action()
    } finally {
      running.set(false)
    }
  }
}
