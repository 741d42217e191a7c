// Stand-in for the host client's ProtocolLookupItemBase: a lookup item made from a backend completion item, alive
// for the completion session's lifetime.
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.util.lifetime.Lifetime

abstract class ProtocolLookupItemBase(completionItem: CompletionItem, val sessionLifetime: Lifetime) : RdLookupItemBase(completionItem)

/** The protocol item behind [this] (itself, or the one a decorator wraps), null for other items. */
fun LookupElement?.tryGetProtocolItem(): ProtocolLookupItemBase? = when (this) {
  is ProtocolLookupItemBase -> this
  is LookupElementDecorator<*> -> delegate.tryGetProtocolItem()
  else -> null
}
