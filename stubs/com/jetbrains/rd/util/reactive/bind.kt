// Stand-in for the RPC framework's two-way binding of a property and a view.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** The view shows each value of the property ([set]); each value the view reports ([subscribe]) is set on the property. */
fun <T : Any> IOptProperty<T>.bind(lifetime: Lifetime, set: (T) -> Unit, subscribe: ((T) -> Unit) -> Unit) {
  advise(lifetime, set)
  subscribe { if (lifetime.isAlive && valueOrNull != it) this@bind.set(it) }
}
