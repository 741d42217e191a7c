// Stand-in for the host platform's LookupElementWeigher: one criterion of a completion's order, known by its id.
package com.intellij.codeInsight.lookup

open class LookupElementWeigher @JvmOverloads constructor(
  private val id: String,
  val isNegated: Boolean = false,
  private val prefixDependent: Boolean = false
) {
  /** Whether the weight changes with the typed prefix, so it is worked out again when the prefix changes. */
  open fun isPrefixDependent(): Boolean = prefixDependent

  open fun weigh(element: LookupElement): Comparable<*>? = null

  open fun weigh(element: LookupElement, context: WeighingContext): Comparable<*>? = weigh(element)

  override fun toString(): String = id
}
