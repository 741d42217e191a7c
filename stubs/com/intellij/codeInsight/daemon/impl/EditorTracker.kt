// Stand-in for the host platform's EditorTracker: the editors of a project shown now (every live editor of it here).
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project

class EditorTracker private constructor(private val project: Project) {
  val activeEditors: List<Editor>
    get() = EditorFactory.getInstance().allEditors.filter { it.project == project && !it.isDisposed }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): EditorTracker = EditorTracker(project)
  }
}
