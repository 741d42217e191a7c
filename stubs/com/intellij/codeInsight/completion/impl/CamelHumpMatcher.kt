// Stand-in for the host platform's CamelHumpMatcher: a prefix matches a name by its start, ignoring case, or by
// the starts of its humps ("gSN" matches "getSolutionName").
package com.intellij.codeInsight.completion.impl

import com.intellij.codeInsight.completion.PrefixMatcher

open class CamelHumpMatcher(prefix: String) : PrefixMatcher(prefix) {
  override fun prefixMatches(name: String): Boolean {
    if (name.startsWith(prefix, ignoreCase = true)) return true
    return matchesHumps(name, 0, 0)
  }

  private fun matchesHumps(name: String, p: Int, n: Int): Boolean {
    if (p == prefix.length) return true
    if (n >= name.length) return false
    val c = prefix[p]
    if (name[n].equals(c, ignoreCase = true) && matchesHumps(name, p + 1, n + 1)) return true
    // skip to the next hump start
    var next = n + 1
    while (next < name.length && !name[next].isUpperCase() && name[next - 1] != '_') next++
    return next < name.length && matchesHumps(name, p, next)
  }

  override fun matchingDegree(string: String): Int = when {
    string.startsWith(prefix) -> 1000 + prefix.length - string.length / 100
    string.startsWith(prefix, ignoreCase = true) -> 500 + prefix.length
    prefixMatches(string) -> prefix.length
    else -> 0
  }

  override fun cloneWithPrefix(prefix: String): PrefixMatcher = CamelHumpMatcher(prefix)
}
