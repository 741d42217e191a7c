package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionItemType
import java.util.Locale
import kotlin.math.max

/**
 * Returns the negated best score, so a better match sorts lower. With no lookup strings, the
 * result is -Int.MIN_VALUE, which overflows back to Int.MIN_VALUE.
 */
fun getBestMatchingDegree(element: LookupElement, matcher: PrefixMatcher, completionItem: CompletionItem): Int {
  val isPostfixTemplate = completionItem.itemType == CompletionItemType.PostfixTemplate
  var elementScore = Int.MIN_VALUE
  for (string in element.allLookupStrings) {
    // Postfix templates are matched in lower case, so their case does not affect the score.
    elementScore = max(elementScore, if (isPostfixTemplate) matcher.matchingDegree(string.lowercase(Locale.getDefault())) else matcher.matchingDegree(string))
  }
  return -elementScore
}
