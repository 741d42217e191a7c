/*
 * These helpers mirror backend background tasks as IDE progress indicators. handleEvents watches
 * the protocol task list and keeps each task's header, description, progress and indeterminate
 * flag copied into a TaskInfo. A polling background task then pushes those values into the
 * indicator every UPDATE_INTERVAL milliseconds until the task's lifetime ends. Cancelling the
 * indicator in the UI is sent back by setting the task's isCancelled through the protocol
 * scheduler. In unit test or headless mode, no progress is shown.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.application
import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.ide.model.BackgroundTask.BackgroundTasksModel
import com.jetbrains.rd.framework.protocolOrThrow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.using
import com.jetbrains.rd.util.reactive.adviseNotNull
import java.lang.invoke.MethodHandles
import java.util.concurrent.CancellationException
import org.jetbrains.annotations.ApiStatus

/**
 * The polling pause, in milliseconds, between indicator refreshes.
 */
private const val UPDATE_INTERVAL: Long = 10
private val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

/**
 * Shows a background progress titled [title] for as long as [action] runs.
 */
@Deprecated("Rewrite to coroutine progresses. See `withBackgroundProgress`, `reportRawProgress` and `FrontendProgressListener`")
@ApiStatus.Internal
fun showBackgroundProgress(project: Project?, @NlsContexts.ProgressTitle title: String, action: () -> Unit) {

  // The lifetime ends when action returns or throws, and that stops the polling loop.
  Lifetime.using { progressLifetime ->
    showBackgroundProgress(project, progressLifetime, title, false) {}
    action()
  }
}

/**
 * Runs a helper backgroundable task that loops until [lifetime] is terminated,
 * calling [invalidate] with its indicator on every pass.
 */
@Deprecated("Rewrite to coroutine progresses. See `withBackgroundProgress`, `reportRawProgress` and `FrontendProgressListener`")
@ApiStatus.Internal
fun showBackgroundProgress(project: Project?,
                           lifetime: Lifetime,
                           @NlsContexts.ProgressTitle title: String,
                           isCancelable: Boolean,
                           invalidate: (ProgressIndicator) -> Unit) {
  // No task is started here, so invalidate is never called in these modes.
  if (application.isUnitTestMode || application.isHeadlessEnvironment) return
  // Notifying on termination wakes the waiting loop right away instead of letting it wait out the
  // full interval.
  val completeLock = Object()
  lifetime.onTermination {
    synchronized(completeLock) {
      completeLock.notify()
    }
  }
  ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, isCancelable) {
    override fun run(indicator: ProgressIndicator) {
      // The loop checks the lifetime only at the top of each pass, so invalidate can still run
      // once just after termination.
      while (lifetime.isAlive) {
        @Suppress("SynchronizationOnLocalVariableOrMethodParameter") synchronized(completeLock) {
          // This waits at most UPDATE_INTERVAL, or less if the termination notify arrives during
          // the wait.
          completeLock.wait(UPDATE_INTERVAL)
        }
        try {

          invalidate(indicator)
        }
        catch (e: Exception) {
          // Other exceptions are only logged at trace level, and polling continues.
          logger.trace(e)
          // Allow other Determinate task invalidations to run, but still allow cancellation
          if (e is CancellationException) {
            throw e
          }
        }
      }
    }
  })
}

@Deprecated("Rewrite to coroutine progresses. See `withBackgroundProgress`, `reportRawProgress` and `FrontendProgressListener`")
@ApiStatus.Internal
fun BackgroundTasksModel.handleEvents(lifetime: Lifetime, projectFunc: () -> Project?) {
  // view calls the lambda once for each task that appears, with a lifetime that ends when the task
  // is removed.
  tasks.view(lifetime) { backgroundTaskLifetime: Lifetime, _, task: BackgroundTaskModel ->
    if (application.isUnitTestMode || application.isHeadlessEnvironment) return@view
    // The advise handlers below write into this holder, and each poll reads the latest values from
    // it.
    val progressInfo = TaskInfo()
    task.header.adviseNotNull(backgroundTaskLifetime) { progressInfo.header = it }
    task.description.adviseNotNull(backgroundTaskLifetime) { progressInfo.description = it }
    task.progress.adviseNotNull(backgroundTaskLifetime) {
      progressInfo.progress = it
    }
    task.isIndeterminate.adviseNotNull(backgroundTaskLifetime) { progressInfo.isIndeterminate = it }

    // projectFunc is evaluated separately for each task, at the moment the task appears.
    showTaskProgress(projectFunc(), progressInfo, task, backgroundTaskLifetime)
  }
}

private fun showTaskProgress(project: Project?, info: TaskInfo, task: BackgroundTaskModel, taskLifetime: Lifetime) {
  showBackgroundProgress(project, taskLifetime, task.title, task.isCancelable) { indicator: ProgressIndicator ->
    indicator.text = info.header
    indicator.text2 = info.description
    indicator.isIndeterminate = info.isIndeterminate
    // The fraction is set only for determinate indicators.
    if (!indicator.isIndeterminate) {
      indicator.fraction = info.progress
    }
    if (logger.isTraceEnabled) {
      logger.trace("Pinging progress Title=" + task.title + " " + info + ", " + indicator)
    }

    // The cancellation is queued on the protocol scheduler and may not run immediately.
    if (indicator.isCanceled) {
      if (logger.isTraceEnabled) {
        logger.trace("indicator is cancelled for task ${info.header}, trying to cancel task")
      }

      task.protocolOrThrow.scheduler.invokeOrQueue {
        // The indicator may be cancelled after the backend task has finished; the cancellation is then ignored.
        if (taskLifetime.isAlive) {
          // The indicator stays cancelled, so every later pass queues this again until the task
          // lifetime ends.
          task.isCancelled.set(true)
        }
      }
    }
  }
}
