// Stand-in for the RPC framework's helpers that pair a property's new value with its previous one.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime

/** Calls [handler] with the previous value (None the first time) and each new value. */
fun <T : Any> IOptPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev: Maybe<T> = Maybe.None
  advise(lifetime) { value ->
    handler(prev, value)
    prev = Maybe.Just(value)
  }
}

/** True once the property holds true. */
val IOptPropertyView<Boolean>.hasTrueValue: Boolean get() = valueOrNull == true

/** True while the property holds true. */
val IPropertyView<Boolean>.hasTrueValue: Boolean get() = value
