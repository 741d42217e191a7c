/*
 * After the simulator registry finishes refreshing, asks ExecutionTargetManager to recompute
 * targets for each open project.
 */
package com.jetbrains.cidr.execution.simulatorSupport

import com.intellij.execution.ExecutionTargetManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.ProjectManager

/**
 * Updates execution targets of open projects when SimulatorsRegistry is refreshed
 */
class ExecutionTargetsUpdateOnSimulatorsRefresh : SimulatorsRegistry.RefreshListener {
  override fun refreshFinished() {
    // runAndWait blocks until the write action finishes, so every update is done before
    // refreshFinished returns.
    WriteAction.runAndWait<RuntimeException> {
      for (project in ProjectManager.getInstance().openProjects) {
        ExecutionTargetManager.update(project)
      }
    }
  }
}
