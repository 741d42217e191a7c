// Stand-in for the host platform's PrioritizedLookupElement: a lookup element with a priority that sorts it.
package com.intellij.codeInsight.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator

class PrioritizedLookupElement<T : LookupElement> private constructor(delegate: T, val priority: Double) : LookupElementDecorator<T>(delegate) {
  companion object {
    @JvmStatic
    fun withPriority(element: LookupElement, priority: Double): LookupElement = PrioritizedLookupElement(element, priority)
  }
}
