package com.jetbrains.rider.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.platform.ide.progress.ModalTaskOwner
import com.intellij.platform.ide.progress.TaskCancellation
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.ide.progress.withModalProgress
import com.jetbrains.rider.coroutines.applicationScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Starts work in the background under a progress with a title: the project's cancellable background
 * progress, or a modal one when there is no project.
 */
object LaunchUnderProgressUtil {
  fun launchUnderProgress(project: Project?, @NlsContexts.ProgressTitle title: String, action: suspend CoroutineScope.() -> Unit): Job =
    applicationScope.launch {
      if (project != null) withBackgroundProgress(project, title, true, action)
      else withModalProgress(ModalTaskOwner.guess(), title, TaskCancellation.cancellable(), action)
    }
}
