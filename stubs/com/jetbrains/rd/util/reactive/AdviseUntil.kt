// Stand-in for the RPC framework's adviseUntil: a subscription that ends when its handler says so.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

/** Calls [handler] with each value until it returns true or [lifetime] ends. */
fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  if (!lifetime.isAlive) return
  val nested = lifetime.createNested()
  advise(nested) { value -> if (nested.isAlive && handler(value)) nested.terminate() }
}
