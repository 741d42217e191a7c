// Stand-in for the RPC framework's small reactive helpers: a mutable viewable
// list, a list event's new value and a list view without indices.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IMutableViewableList<T : Any> : IViewableList<T>, MutableList<T>

/** The element an event puts in the list; null for a removal. */
val <T> IViewableList.Event<T>.newValueOpt: T?
  get() = when (this) {
    is IViewableList.Event.Add -> newValue
    is IViewableList.Event.Update -> newValue
    is IViewableList.Event.Remove -> null
  }

/** [IViewableList.view] without the indices. */
fun <T : Any> IViewableList<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = view(lifetime) { lt, _, v -> handler(lt, v) }
