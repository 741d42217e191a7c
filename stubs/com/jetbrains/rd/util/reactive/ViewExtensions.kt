// Stand-in for the RPC framework's reactive helpers over properties.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

/** Like view, for the non-null values only. */
fun <T : Any> IPropertyView<T?>.viewNotNull(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) =
  view(lifetime) { lt, v -> if (v != null) handler(lt, v) }

/** Calls [handler] each time the property becomes true, with a lifetime that ends when it stops being true. */
fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (v) handler(lt) }

/** Like whenTrue on a property, for an optional property: nothing happens until it has a value. */
fun IOptPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) {
  val current = com.jetbrains.rd.util.lifetime.SequentialLifetimes(lifetime)
  advise(lifetime) { v -> if (v) handler(current.next()) else current.terminateCurrent() }
}

/** Calls [handler] with each value of a source that is not null. */
fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }
