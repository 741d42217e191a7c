// Stand-in for the RPC platform layer's TimeoutTracker: one time budget, started when made.
package com.jetbrains.rd.platform.util

import java.time.Duration

class TimeoutTracker(val timeout: Duration) {
  private val start = System.nanoTime()

  /** The time since the tracker was made. */
  val delta: Duration get() = Duration.ofNanos(System.nanoTime() - start)

  fun isExpired(): Boolean = delta > timeout
}
