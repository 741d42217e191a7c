// Stand-in for the host platform's TemplateManager: makes templates from text and starts them in an editor.
package com.intellij.codeInsight.template

import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

abstract class TemplateManager {
  /** A template of [text], where `$NAME$` marks a variable, `$END$` where the caret ends and `$$` a dollar. */
  abstract fun createTemplate(key: String, group: String, text: String): Template

  /** Replaces the editor's selection (or inserts at the caret) with [template] and starts editing its variables. */
  abstract fun startTemplate(editor: Editor, selectionString: String, template: Template)

  companion object {
    fun getInstance(project: Project): TemplateManager = TemplateManagerImpl.getInstance(project)
  }
}
