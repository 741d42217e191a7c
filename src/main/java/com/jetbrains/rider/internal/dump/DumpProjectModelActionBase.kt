/*
 * Base class for dump actions whose output comes from the backend project model. actionPerformed
 * passes writeProjectModel to the inherited dump. That callback takes the projectModelTasks of the
 * project's solution and writes whatever the subclass's dumpFromBackend returns, followed by a
 * newline. Nothing happens when the event has no project.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rider.model.ProjectModelTasks
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.projectView.solution
import java.io.OutputStreamWriter

abstract class DumpProjectModelActionBase(name: String) : DumpAction(name) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    dump(
      project, { writer: OutputStreamWriter ->
        writeProjectModel(
          project, this,
          writer
        )
      })
  }

  /**
   * Subclasses return the complete dump text, which is written verbatim.
   */
  abstract fun dumpFromBackend(project: Project, tasks: ProjectModelTasks): String

  companion object {
    private fun writeProjectModel(project: Project, action: DumpProjectModelActionBase, writer: OutputStreamWriter
    ) {
      val solution = project.solution
      val tasks = solution.projectModelTasks
      val projectModel = action.dumpFromBackend(project, tasks)
      writer.append(projectModel)
        .append('\n')
    }
  }
}
