/*
 * Supplies the text for the project model dump by running the backend's dumpProjectModel task with
 * Full flags and RdProjectModelSolutionDump(false) under a progress indicator. The result is
 * returned as-is.
 */
package com.jetbrains.rider.internal.dump

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.ProjectModelTasks
import com.jetbrains.rider.model.RdProjectModelDumpFlags
import com.jetbrains.rider.model.RdProjectModelDumpParams
import com.jetbrains.rider.model.RdProjectModelSolutionDump
import com.jetbrains.rider.util.idea.runUnderProgress

class DumpProjectModelAction : DumpProjectModelActionBase("Project Model") {
  override fun dumpFromBackend(project: Project, tasks: ProjectModelTasks): String {
    // The !! throws if the call yields null.
    return tasks.dumpProjectModel.runUnderProgress(
      RdProjectModelDumpParams(
        RdProjectModelDumpFlags.Full,
        RdProjectModelSolutionDump(false)
      ),
      project,
      "Dump project model..."
    )!!
  }
}
