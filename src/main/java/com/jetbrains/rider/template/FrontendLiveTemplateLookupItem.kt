package com.jetbrains.rider.template

import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rdclient.RiderOnly

/**
 * A lookup item the backend offers for a template variable: shown by its display name and icon, anchored at
 * [startOffset] of the variable in [editor].
 */
@RiderOnly
class FrontendLiveTemplateLookupItem(
  val displayName: String,
  val icon: IconModel?,
  val editor: Editor,
  val startOffset: Int
) : LookupElement() {
  override fun getLookupString(): String = displayName

  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = displayName
    presentation.icon = fromModel(icon)
  }
}
