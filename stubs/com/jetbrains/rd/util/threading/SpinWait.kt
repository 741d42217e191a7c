// Stand-in for the RPC library's SpinWait: waits on the calling thread for a condition.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

object SpinWait {
  /** Polls [condition] until it holds (true), [timeoutMs] pass or [lifetime] ends (false). */
  fun spinUntil(lifetime: Lifetime, timeoutMs: Long, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (lifetime.isAlive) {
      if (condition()) return true
      if (System.currentTimeMillis() >= end) return false
      Thread.sleep(1)
    }
    return false
  }
}
