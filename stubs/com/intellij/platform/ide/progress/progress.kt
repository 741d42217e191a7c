// Stand-in for the host platform's coroutine progress: this headless host logs and prints a progress's title (then the texts
// and fraction its reporters report) and runs its work; a cancellable one is listed in RunningProgresses, whose cancel ends it as a click on its cancel button would.
package com.intellij.platform.ide.progress

import com.intellij.idea.HostConsole
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.intellij.platform.util.progress.ProgressShown
import com.intellij.openapi.application.EDT
import java.util.concurrent.CopyOnWriteArrayList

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

/** The cancellable progresses running now; cancelling one cancels its work as the progress's cancel button would. */
object RunningProgresses {
  class Running(val title: String, internal val job: Job)

  private val running = CopyOnWriteArrayList<Running>()

  fun titles(): List<String> = running.map { it.title }

  /** Cancels the running cancellable progress whose title starts with [title]; false when there is none. */
  fun cancel(title: String): Boolean {
    val progress = running.firstOrNull { it.title.startsWith(title) } ?: return false
    progress.job.cancel()
    return true
  }

  internal suspend fun <T> track(title: String, action: suspend CoroutineScope.() -> T): T = coroutineScope {
    val entry = Running(title, coroutineContext.job)
    running.add(entry)
    try {
      action()
    }
    finally {
      running.remove(entry)
    }
  }
}

private suspend fun <T> runShown(kind: String, title: String, action: suspend CoroutineScope.() -> T, cancellable: Boolean = false): T {
  LOG.info("$kind progress started: $title")
  HostConsole.output.println("[$kind progress] $title")
  try {
    // what its reporters report is printed under its title
    return withContext(ProgressShown { HostConsole.output.println("[$kind progress] $title: $it") }) {
      if (cancellable) RunningProgresses.track(title, action) else action()
    }
  }
  finally {
    LOG.info("$kind progress ended: $title")
  }
}

suspend fun <T> withModalProgress(owner: ModalTaskOwner, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T =
  runShown("Modal", title, action, cancellation.isCancellable)

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T =
  runShown("Background", title, action, cancellable)

suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T =
  runShown("Background", title, action, cancellation.isCancellable)

suspend fun <T> withBackgroundProgress(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runShown("Background", title, action)

/**
 * Runs [action] under a modal progress and waits for it. On the UI thread the wait goes on in a secondary event
 * loop, so the UI thread's other work (protocol messages among it) still runs meanwhile, as under a modal dialog.
 */
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, cancellation: TaskCancellation, action: suspend CoroutineScope.() -> T): T {
  if (!java.awt.EventQueue.isDispatchThread()) return kotlinx.coroutines.runBlocking { withModalProgress(owner, title, cancellation, action) }
  val loop = java.awt.Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
  var result: Result<T>? = null
  @Suppress("OPT_IN_USAGE")
  kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.EDT) {
    result = runCatching { withModalProgress(owner, title, cancellation, action) }
    loop.exit()
  }
  // with no window shown, AWT stops a UI thread left idle for a second, and the loop with it before the work is done:
  // a timer's ticks keep the thread awake meanwhile
  val awake = javax.swing.Timer(500) { }.apply { start() }
  try {
    if (result == null) loop.enter()
  }
  finally {
    awake.stop()
  }
  return result!!.getOrThrow()
}

/** [runWithModalProgressBlocking] owned by the project, cancellable. */
fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runWithModalProgressBlocking(ModalTaskOwner.project(project), title, TaskCancellation.cancellable(), action)
