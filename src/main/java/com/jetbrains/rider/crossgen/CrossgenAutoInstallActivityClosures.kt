package com.jetbrains.rider.crossgen

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime
import com.jetbrains.rider.model.CrossgenArgs
import com.jetbrains.rider.model.crossgenModel
import com.jetbrains.rider.projectView.solution
import kotlinx.coroutines.CoroutineScope

/**
 * The UI-thread part of [CrossgenAutoInstallActivity.runCrossgenIfNeeded]: asks the backend to run
 * crossgen with the arguments and waits for it, within the project's lifetime.
 */
internal class CrossgenAutoInstallActivityRunCrossgenIfNeededClosure2(
  private val project: Project,
  private val crossgenArgs: CrossgenArgs,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) =
    project.solution.crossgenModel.runCrossgen.startSuspending(project.lifetime, crossgenArgs)
}

/**
 * The UI-thread part of the activity's clean-up: asks the backend to clean the build's ReadyToRun
 * folder and waits for it, within the project's lifetime.
 */
internal class CrossgenAutoInstallActivityRunCleanUpClosure2(
  private val project: Project,
  private val r2rDirPath: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) =
    project.solution.crossgenModel.cleanUp.startSuspending(project.lifetime, r2rDirPath)
}
