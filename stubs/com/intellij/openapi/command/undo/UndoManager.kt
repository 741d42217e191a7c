// Stand-in for the host platform's UndoManager of a project: made when the project's first command starts
// (CommandProcessor keeps the undo steps); this host performs no undo or redo.
package com.intellij.openapi.command.undo

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class UndoManager(private val project: Project) {
  /** True while an undo or redo runs; none runs in this host. */
  val isUndoOrRedoInProgress: Boolean get() = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): UndoManager = project.getService(UndoManager::class.java)
  }
}
