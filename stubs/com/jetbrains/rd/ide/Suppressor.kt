// Stand-in for the host's suppressor: counts the lifetimes that hold changes back, released when none is left.
package com.jetbrains.rd.ide

import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.map

class Suppressor {
  private val requests = Property(0)

  /** True while no lifetime suppresses. */
  val released: IPropertyView<Boolean> = requests.map { it == 0 }

  fun shouldSuppress(): Boolean = !released.value

  /** Suppresses until [lifetime] ends. */
  fun suppress(lifetime: Lifetime) {
    lifetime.bracket({ requests.value++ }) { if (requests.value > 0) requests.value-- }
  }

  /** Drops every suppression at once; the lifetimes that held them end later without effect. */
  fun forceRelease(): Boolean {
    requests.set(0)
    return released.value
  }

  /** Runs [handler] each time the suppressor becomes released while [lifetime] lasts. */
  fun onRelease(lifetime: Lifetime, handler: () -> Unit) {
    released.change.advise(lifetime) {
      ApplicationManager.getApplication().assertIsDispatchThread()
      if (it) handler()
    }
  }
}
