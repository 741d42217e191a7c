// Stand-in for the host platform's Weigher: one criterion of an order, over elements of [T] in a location [Loc].
package com.intellij.psi

abstract class Weigher<T, Loc> {
  abstract fun weigh(element: T, location: Loc): Comparable<*>?
}
