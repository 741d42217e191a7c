// Stand-in for the RPC framework's optional value and the collection helper that ties an element to a lifetime.
package com.jetbrains.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime

sealed class Maybe<out T> {
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()

  val hasValue: Boolean get() = this is Just
  val asNullable: T? get() = (this as? Just<T>)?.value
}

/** Adds [value], which must not be there yet, and removes it when [lifetime] ends. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "Value $value is already in the collection" }
  add(value)
  lifetime.onTermination { remove(value) }
}

/** Puts [key] to [value], which must not be there yet, and removes it when [lifetime] ends. */
fun <K, V> MutableMap<K, V>.addUnique(lifetime: Lifetime, key: K, value: V) {
  require(key !in this) { "Key $key is already in the map" }
  put(key, value)
  lifetime.onTermination { remove(key) }
}
