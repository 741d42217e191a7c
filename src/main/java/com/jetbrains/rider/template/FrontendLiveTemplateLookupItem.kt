package com.jetbrains.rider.template

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.RiderOnly

/**
 * A lookup item the backend offers for a template variable: shown by its display name and icon, anchored at
 * [startOffset] of the variable in [editor] (-1 for the items a variable comes with, not anchored yet).
 */
@RiderOnly
class FrontendLiveTemplateLookupItem(
  val displayName: String,
  val icon: IconModel?,
  val editor: Editor,
  val startOffset: Int = -1
) : LookupElement() {
  override fun getLookupString(): String = displayName

  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = displayName
    presentation.icon = fromModel(icon)
  }
}
