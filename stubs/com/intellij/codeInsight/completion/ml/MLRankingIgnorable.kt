// Stand-in for the host platform's MLRankingIgnorable: a lookup element the machine-learning ranking leaves where it is.
package com.intellij.codeInsight.completion.ml

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator

interface MLRankingIgnorable {
  private class Wrapper(delegate: LookupElement) : LookupElementDecorator<LookupElement>(delegate), MLRankingIgnorable

  companion object {
    /** [element] wrapped so that it is ignorable, acting as [element] otherwise. */
    @JvmStatic
    fun wrap(element: LookupElement): LookupElement = if (element is MLRankingIgnorable) element else Wrapper(element)
  }
}
