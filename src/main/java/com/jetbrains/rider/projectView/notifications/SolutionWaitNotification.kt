/*
 * Shows a background progress bar while a project waits for its backend solution to start loading,
 * and records how long that took as a usage statistic. On startup, execute moves to the UI context
 * and calls showNotification, which does nothing if loading has already started. Otherwise it
 * starts a Backgroundable task whose loops poll a shared CompletableFuture every 30 ms. The future
 * is completed with true by a solutionLoadingStarted listener (which also reports the elapsed time
 * through Collector), or with false when the project lifetime ends. Either completion ends the
 * polling loops.
 */
package com.jetbrains.rider.projectView.notifications

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.LongEventField
import com.intellij.internal.statistic.eventLog.events.VarargEventId
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.application.ApplicationNamesInfo
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.ReSharperBackendPresenter
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class SolutionWaitNotification : ProjectActivity {
  companion object {
    /**
     * The wait that the first progress phase is paced to fill, about 20 s.
     */
    internal val expectedTimeMs = Duration.ofSeconds(20).toMillis()
    /**
     * Progress fraction that the first phase stops at. With a 25 s time limit, 0.8 is reached
     * after 20 s, which is expectedTimeMs.
     */
    private const val expectedTimeFraction = 0.8
    /**
     * Poll interval. It is both the future wait timeout and the time unit of each progress
     * increment.
     */
    private const val stepTimeMs = 30L
  }

  /**
   * Skipped in unit-test and headless runs. The notification is created on the UI context.
   */
  override suspend fun execute(project: Project) {
    if (!getApplication().isUnitTestMode &&
      !getApplication().isHeadlessEnvironment) {
      withUiContext {
        showNotification(project)
      }
    }
  }

  private fun showNotification(project: Project) {
    if(project.isDisposed) {
      return
    }

    // Loading already began, so there is nothing to wait for and no duration is reported.
    if (project.solution.riderSolutionLifecycle.solutionLoadingStarted.value) {
      return
    }

    val lifetime = project.lifetime
    val future = CompletableFuture<Boolean>()
    // Ending the project lifetime completes the future with false, so the background loops stop
    // instead of polling forever.
    lifetime.onTermination { future.complete(false) }
    val beginRun = System.nanoTime()
    val productName = ApplicationNamesInfo.getInstance().productName
    val title = RdClientDotnetBundle.message("backend.notification.title", productName)
    // The false argument makes the task non-cancellable. Only the future can end it.
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, false) {
      override fun run(indicator: ProgressIndicator) {
        val backendName = ReSharperBackendPresenter.backendName
        indicator.text = RdClientDotnetBundle.message("backend.notification.text", backendName)
        indicator.isIndeterminate = false
        // 25000 ms. Each 30 ms step adds 30/25000 = 0.0012, so 0.8 takes about 667 steps, which is
        // roughly 20 s.
        val timeLimit = expectedTimeMs * 1.25
        while (indicator.fraction < expectedTimeFraction && !future.isDone) {
          waitForReadyUnderTimeout(future)
          indicator.fraction += stepTimeMs / timeLimit
        }

        // Past the expected time the progress slows down as it approaches the end
        val doubleTimeLimit = timeLimit - expectedTimeMs
        while (future.isDone.not()) {
          waitForReadyUnderTimeout(future)
          // The increment works out to (1 - fraction)/5000 per step. At 0.8 that is 0.00004, and
          // it shrinks as the bar fills, so the bar keeps moving but never reaches 1 on its own.
          val restTime = (timeLimit - timeLimit * indicator.fraction)
          val syntheticValue = restTime / doubleTimeLimit
          indicator.fraction += syntheticValue / timeLimit
        }

        // This is just animation. Duration of 1 frame - 10 ms
        while (indicator.fraction < 1.0) {
          Thread.sleep(10)
          // From 0.8 this takes 4 frames of 0.05 to reach 1.0.
          indicator.fraction += 0.05
        }
      }
    })

    // Completing the future ends the progress loops. If the future was already completed, for
    // example by lifetime termination, complete has no effect on it.
    project.solution.riderSolutionLifecycle.solutionLoadingStarted.whenTrue(lifetime) {
      future.complete(true)
      val end = System.nanoTime()
      val progressDuration = Duration.ofNanos(end - beginRun)
      Collector.report(project, progressDuration)
    }
  }

  /**
   * Blocks for at most one step. It returns early once the future is completed, and a timeout is
   * ignored so the caller can advance the bar.
   */
  private fun waitForReadyUnderTimeout(future: CompletableFuture<*>) {
    try {
      future.get(stepTimeMs, TimeUnit.MILLISECONDS)
    } catch (e: TimeoutException) {
    }
  }

  /**
   * Statistics collector for the elapsed time, registered as event group
   * "rider.backend.connection" version 1.
   */
  object Collector : CounterUsagesCollector() {
    private val GROUP: EventLogGroup = EventLogGroup("rider.backend.connection", 1)
    private val BACKEND_CONNECTION_TIME = LongEventField("backend_connection_time_ms")
    private val BACKEND_CONNECTION_PROGRESS: VarargEventId = GROUP.registerVarargEvent("rider.backend.connection.progress", BACKEND_CONNECTION_TIME)

    fun report(project: Project, progressDuration: Duration) {
      BACKEND_CONNECTION_PROGRESS.log(project,
        BACKEND_CONNECTION_TIME.with(progressDuration.toMillis()))
    }
    override fun getGroup() = GROUP
  }
}
