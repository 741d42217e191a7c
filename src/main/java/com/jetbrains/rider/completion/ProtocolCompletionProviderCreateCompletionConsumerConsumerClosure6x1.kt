/*
 * Adapts a generic weigher to the lookup's sorting: each item is weighed together with the
 * completion parameters captured when this weigher was made.
 */
package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementWeigher
import com.intellij.psi.Weigher

/** The registered machine-learning completion weigher, asked about each item with the completion's parameters. */
internal class ProtocolCompletionProviderCreateCompletionConsumerConsumerClosure6x1(
  private val params: CompletionParameters,
  private val mlCompletionWeigher: Weigher<Any, Any>
) : LookupElementWeigher("ml_weigh") {
  override fun weigh(element: LookupElement): Comparable<*>? = mlCompletionWeigher.weigh(element, params)

  /**
   * Prefix-dependent, so the lookup weighs the items again whenever the typed prefix changes.
   */
  override fun isPrefixDependent() = true
}
