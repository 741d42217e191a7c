package com.jetbrains.rider.template

import com.intellij.codeInsight.template.impl.TemplateState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/** Marks an editor whose live template is on a naming hotspot, where completion only renames and discards items. */
object FrontendLiveTemplateUtils {
  private val INSIDE_RENAME = Key.create<Boolean>("FrontendLiveTemplateUtils.insideRename")

  /** True while the template's current hotspot is a naming one; null when no template marked the editor. */
  fun isInsideRename(editor: Editor): Boolean? = editor.getUserData(INSIDE_RENAME)

  fun setInsideRename(editor: Editor, value: Boolean?) = editor.putUserData(INSIDE_RENAME, value)

  /** Marks [editor] inside a rename when the variable at [index] of [state]'s template is one of [namingVariables]. */
  fun markEditorIfNamingHotspot(editor: Editor, state: TemplateState, namingVariables: List<String>, index: Int) {
    val variable = state.template.variables.getOrNull(index) ?: return setInsideRename(editor, null)
    setInsideRename(editor, variable.name in namingVariables)
  }
}
