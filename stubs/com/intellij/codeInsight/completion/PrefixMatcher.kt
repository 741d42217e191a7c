// Stand-in for the host platform's PrefixMatcher: tells whether a lookup string matches the typed prefix and how well.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement

abstract class PrefixMatcher(val prefix: String) {
  abstract fun prefixMatches(name: String): Boolean

  open fun prefixMatches(element: LookupElement): Boolean = element.allLookupStrings.any { prefixMatches(it) }

  abstract fun cloneWithPrefix(prefix: String): PrefixMatcher

  /** Higher is better; 0 when [string] does not match. */
  open fun matchingDegree(string: String): Int = if (prefixMatches(string)) prefix.length else 0

  open fun isStartMatch(name: String): Boolean = name.startsWith(prefix, ignoreCase = true)

  open class Plain(prefix: String) : PrefixMatcher(prefix) {
    override fun prefixMatches(name: String) = name.startsWith(prefix)
    override fun cloneWithPrefix(prefix: String): PrefixMatcher = Plain(prefix)
  }

  companion object {
    @JvmField
    val ALWAYS_TRUE: PrefixMatcher = Plain("")
  }
}
