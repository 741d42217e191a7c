// Stand-in for the host platform's CompletionResultSet: where a provider puts the variants that match the prefix,
// ordered by the result's sorter.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

open class CompletionResultSet(
  val prefixMatcher: PrefixMatcher,
  val sorter: CompletionSorter,
  /** Gets each variant with the result set (its matcher and sorter) that took it. */
  private val consumer: (LookupElement, CompletionResultSet) -> Unit
) {
  private var stopped = false

  open fun addElement(element: LookupElement) {
    if (!stopped && prefixMatcher.prefixMatches(element)) consumer(element, this)
  }

  open fun addAllElements(elements: Iterable<LookupElement>) = elements.forEach { addElement(it) }

  fun consume(element: LookupElement) = addElement(element)

  /** Set when the variants are to be asked again on any change of the prefix. */
  var isRestartOnAnyPrefixChange: Boolean = false
    private set

  fun restartCompletionOnAnyPrefixChange() {
    isRestartOnAnyPrefixChange = true
  }

  open fun withPrefixMatcher(matcher: PrefixMatcher): CompletionResultSet = CompletionResultSet(matcher, sorter, consumer)

  open fun withPrefixMatcher(prefix: String): CompletionResultSet = withPrefixMatcher(prefixMatcher.cloneWithPrefix(prefix))

  open fun withRelevanceSorter(sorter: CompletionSorter): CompletionResultSet = CompletionResultSet(prefixMatcher, sorter, consumer)

  open fun stopHere() {
    stopped = true
  }

  val isStopped: Boolean get() = stopped
}
