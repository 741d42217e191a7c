package com.jetbrains.rider.daemon

import com.jetbrains.rdclient.daemon.MarkupSuppressionKind
import java.util.concurrent.atomic.AtomicInteger

/**
 * Holds back the reaping of zombie highlighters (those restored from the highlighting grave) while
 * markup of [kind] is suppressed; every suppress is matched by one unsuppress.
 */
class RdClientZombieReapingSuppressor(val kind: MarkupSuppressionKind) {
  fun suppress() {
    suppressions.incrementAndGet()
  }

  fun unsuppress() {
    suppressions.decrementAndGet()
  }

  companion object {
    private val suppressions = AtomicInteger()

    val isReapingSuppressed: Boolean get() = suppressions.get() > 0
  }
}
