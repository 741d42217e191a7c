// Stand-in for the host platform's CompletionResultSet: where a provider puts the variants that match the prefix,
// ordered by the result's sorter.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import java.util.function.Consumer

open class CompletionResultSet(
  val prefixMatcher: PrefixMatcher,
  val sorter: CompletionSorter,
  private val consumer: Consumer<LookupElement>
) {
  private var stopped = false

  open fun addElement(element: LookupElement) {
    if (!stopped && prefixMatcher.prefixMatches(element)) consumer.accept(element)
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
