package com.jetbrains.rider.services

import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope

// Asks the backend what its project model is busy with, for the message of a wait that timed out
internal class RiderProjectModelWaiterWaitForProjectModelReadySuspendingProjectModelMonitorStateClosure(
  private val project: Project
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String =
    project.solution.riderSolutionLifecycle.projectModelMonitorState.startSuspending(Unit)
}
