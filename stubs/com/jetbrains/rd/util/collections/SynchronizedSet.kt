// Stand-in for the RPC framework's synchronized set.
package com.jetbrains.rd.util.collections

import java.util.Collections

class SynchronizedSet<T> private constructor(private val inner: MutableSet<T>) : MutableSet<T> by inner {
  constructor() : this(Collections.synchronizedSet(LinkedHashSet()))
}
