// Stand-in for the host client's SyncEventWithInterrupt: a wait that ends once set, its lifetime ends, or the check it repeats throws.
package com.jetbrains.rdclient.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

class SyncEventWithInterrupt {
  @Volatile
  private var isSet = false

  fun set() {
    isSet = true
  }

  /** Runs [check] every few milliseconds until [set] is called (by it or by another thread) or [lifetime] ends. */
  fun waitFor(lifetime: Lifetime, pumpEvents: Boolean, check: () -> Unit) {
    while (!isSet && lifetime.isAlive) {
      check()
      if (isSet) break
      Thread.sleep(5)
    }
  }
}
