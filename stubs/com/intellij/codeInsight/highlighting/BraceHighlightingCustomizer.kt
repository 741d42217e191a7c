// Stand-in for the host platform's BraceHighlightingCustomizer (a project service): whether the hint that shows the
// start of the scope of the brace at the caret is shown.
package com.intellij.codeInsight.highlighting

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

abstract class BraceHighlightingCustomizer {
  /** Whether the scope hint shows in [editor]; the platform shows it wherever it is asked for. */
  open fun shouldShowScopeHint(editor: Editor): Boolean = true

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BraceHighlightingCustomizer = project.service()
  }
}
