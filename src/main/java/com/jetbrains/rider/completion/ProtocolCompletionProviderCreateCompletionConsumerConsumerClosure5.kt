package com.jetbrains.rider.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementWeigher

/** Among lambda items (their text has "=>"), the shorter one goes first; other items weigh the same. */
internal class ProtocolCompletionProviderCreateCompletionConsumerConsumerClosure5 : LookupElementWeigher("shorterLambdas") {
  override fun weigh(element: LookupElement): Int {
    val text = element.lookupString
    return if (text.contains("=>")) text.length else 0
  }
}
