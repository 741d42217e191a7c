// Stand-in for the host client's ProtocolLookupItemBase: a lookup item made from a backend completion item, alive
// for the completion session's lifetime.
package com.jetbrains.rdclient.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementDecorator
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ui.completion.RdLookupItemBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

abstract class ProtocolLookupItemBase(completionItem: CompletionItem, val sessionLifetime: Lifetime) : RdLookupItemBase(completionItem) {
  /** The item's signatures once the backend has sent them. */
  var summaryInfo: com.jetbrains.rd.ide.model.LookupSummaryInfo? = null

  /** Throws when the completion session the item came from has ended: the item can no longer be completed. */
  fun checkLifetime() {
    if (!sessionLifetime.isAlive) throw com.intellij.openapi.progress.ProcessCanceledException()
  }

  override fun isValid(): Boolean = sessionLifetime.isAlive
}

/** The protocol item behind [this] (itself, or the one a decorator wraps), null for other items. */
fun LookupElement?.tryGetProtocolItem(): ProtocolLookupItemBase? = when (this) {
  is ProtocolLookupItemBase -> this
  is LookupElementDecorator<*> -> delegate.tryGetProtocolItem()
  else -> null
}

@JvmName("protocolItemOf")
fun tryGetProtocolItem(element: LookupElement?): ProtocolLookupItemBase? = element.tryGetProtocolItem()
