// Stand-in for the RPC platform's RdLookupItemBase: a lookup item shown from a backend completion item (its short
// text, display name and icon).
package com.jetbrains.rd.ui.completion

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.jetbrains.rd.ide.model.CompletionItem
import com.jetbrains.rd.ide.model.CompletionPresentationModel
import com.jetbrains.rd.ide.model.EffectStyle
import com.jetbrains.rd.ide.model.FontStyle
import com.jetbrains.rd.ui.icons.fromModel

abstract class RdLookupItemBase(val completionItem: CompletionItem) : LookupElement() {
  /** How the item is shown; the backend may send a better one later. */
  var displayName: CompletionPresentationModel? = completionItem.displayName

  /** The type shown at the right of the item, once the backend has sent it. */
  var typeName: String? = null

  /** Whether the backend is still to be asked for a better presentation: until a type or display name came. */
  open fun shouldRequestUpdate(): Boolean = typeName == null && displayName == completionItem.displayName

  override fun getLookupString(): String = completionItem.shortText

  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = completionItem.shortText
    completionItem.icon?.let { presentation.icon = fromModel(it) }
    typeName?.let { presentation.typeText = it }
  }
}

/** Shows [model]: its first part as the item text (bold or struck out as styled), the others as the tail. */
fun renderCompletionItemByModel(model: CompletionPresentationModel, presentation: LookupElementPresentation) {
  val first = model.parts.firstOrNull() ?: return
  presentation.itemText = first.text
  presentation.isItemTextBold = first.fontStyle == FontStyle.Bold
  presentation.isStrikeout = first.effectStyle == EffectStyle.StrikeOut || first.fontStyle == FontStyle.Strikeout
  for (part in model.parts.drop(1)) presentation.appendTailText(part.text, true)
}
