// Stand-in for the host platform's navigatable crumbs and the per-language breadcrumbs switch.
package com.intellij.xml.breadcrumbs

import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.util.TextRange
import com.intellij.ui.components.breadcrumbs.Crumb

interface NavigatableCrumb : Crumb {
  fun navigate(editor: Editor, withSelection: Boolean)
  fun getHighlightRange(): TextRange?
}

object BreadcrumbsUtilEx {
  /** Whether breadcrumbs are on for [language] (they are, unless switched off for it). */
  @JvmStatic
  fun isBreadcrumbsShownFor(language: Language): Boolean = EditorSettingsExternalizable.getInstance().isBreadcrumbsShownFor(language.getID())
}
