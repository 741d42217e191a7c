package com.jetbrains.rider.completion

import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.intellij.codeInsight.lookup.LookupElementWeigher

/** The backend's priority of an item: a higher priority sorts earlier; an item without one counts as 0. */
internal class ProtocolCompletionProviderCreateCompletionConsumerConsumerClosure2 : LookupElementWeigher("backendPriority") {
  override fun weigh(element: LookupElement): Double {
    var current: LookupElement? = element
    while (current is LookupElementDecorator<*>) {
      if (current is PrioritizedLookupElement<*>) return -current.priority
      current = current.delegate
    }
    return 0.0
  }
}
