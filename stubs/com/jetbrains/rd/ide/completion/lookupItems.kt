// Stand-in for the host client's helpers that fill a lookup: the prefix its items are matched against, and adding those that match.
package com.jetbrains.rd.ide.completion

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.impl.LookupImpl

/** The text between the lookup's start and the caret (the typed prefix when the start is not known). */
fun LookupImpl.getPrefix(): String {
  val caret = editor.caretModel.offset
  return if (lookupStart in 0..caret) editor.document.charsSequence.subSequence(lookupStart, caret).toString() else additionalPrefix
}

/** Adds to [lookup] those of [items] that [matcher] matches, each matched against its prefix. */
fun addItems(lookup: LookupImpl, items: List<LookupElement>, matcher: PrefixMatcher) {
  items.filter { matcher.prefixMatches(it) }.forEach { lookup.addItem(it, matcher.prefix) }
}
