// Stand-in for the host platform's coroutine progress: this headless host logs and prints a progress's title and runs its work.
package com.intellij.platform.ide.progress

import com.intellij.idea.HostConsole
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** What a modal progress blocks: a project's frame, or any window. */
class ModalTaskOwner private constructor(val project: Project?) {
  companion object {
    fun guess(): ModalTaskOwner = ModalTaskOwner(null)
    fun project(project: Project): ModalTaskOwner = ModalTaskOwner(project)
  }
}

/** Whether a progress offers a cancel button. */
class TaskCancellation private constructor(val isCancellable: Boolean) {
  companion object {
    fun cancellable(): TaskCancellation = TaskCancellation(true)
    fun nonCancellable(): TaskCancellation = TaskCancellation(false)
  }
}

private val LOG = Logger.getInstance("#com.intellij.platform.ide.progress")

private suspend fun <T> runShown(kind: String, title: String, action: suspend CoroutineScope.() -> T): T {
  LOG.info("$kind progress started: $title")
  HostConsole.output.println("[$kind progress] $title")
  try {
    return coroutineScope(action)
  }
  finally {
    LOG.info("$kind progress ended: $title")
  }
}

suspend fun <T> withModalProgress(owner: ModalTaskOwner, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T =
  runShown("Modal", title, action)

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T =
  runShown("Background", title, action)

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runShown("Background", title, action)
