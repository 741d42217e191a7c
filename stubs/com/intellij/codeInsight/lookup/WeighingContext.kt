// Stand-in for the host platform's WeighingContext: what a weigher may ask about the lookup an element is in.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.PrefixMatcher

interface WeighingContext {
  fun itemPattern(element: LookupElement): String

  fun itemMatcher(item: LookupElement): PrefixMatcher
}
