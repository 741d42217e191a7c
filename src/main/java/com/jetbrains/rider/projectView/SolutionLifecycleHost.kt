/*
 * Tracks when the backend has fully loaded a solution and reports startup timings.
 * SolutionLifecycleHost holds the loaded state as an rd Property mirrored into a read-only
 * StateFlow and records its own creation time. The startup activity subscribes, in the UI context,
 * to the solution's readyForWork and fullStartupFinished signals. It logs the startup kind and
 * durations, and sets isBackendLoaded to true once full startup finishes.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.rd.util.withUiContext
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.fus.SolutionLifecycleCollector
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SolutionLifecycleHost {
  companion object {
    private val logger = Logger.getInstance(SolutionLifecycleHost::class.java)

    fun getInstance(project: Project): SolutionLifecycleHost =
      project.getComponent(SolutionLifecycleHost::class.java)
      ?: throw IllegalStateException("Component ${SolutionLifecycleHost::class.java} not found in container $project")

    /**
     * Casts back to the mutable flow so writes stay inside this class while the public type
     * remains read-only.
     */
    private fun updateBackendLoaded(host: SolutionLifecycleHost, z: Boolean) {
      (host.isBackendLoadedFlow as MutableStateFlow).value = z
    }
  }

  /**
   * Source of truth for the loaded state; the startup activity sets it to true.
   */
  val isBackendLoaded = Property<Boolean>(false)
  val isBackendLoadedFlow: StateFlow<Boolean> = MutableStateFlow(false)
  val creationTime: Long

  init {
    // The eternal lifetime keeps the mirror for the host's whole life, so every change to
    // isBackendLoaded reaches isBackendLoadedFlow.
    isBackendLoaded.advise(Lifetime.Eternal) { updateBackendLoaded(this, it) }
    logger.debug("SolutionLifecycleHost is being created...")
    // System.nanoTime is monotonic rather than wall-clock, so this value is comparable only with
    // other nanoTime readings converted to milliseconds, as the activity does.
    creationTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime())
  }

  class SolutionLifecycleActivity : ProjectActivity, DumbAware {

    override suspend fun execute(project: Project) {
      withUiContext {
        // Handlers run on the frontend session's protocol scheduler and are removed when the
        // project lifetime ends.
        project.solution.riderSolutionLifecycle.readyForWork.adviseOn(project.lifetime, project.getFrontendProjectSession().appSession.protocol.scheduler) {
          // Only the change to true is reported; false values are ignored.
          if (!it) return@adviseOn
          val value = project.solution.riderSolutionLifecycle.startupKind.value
          if (value == null) {
            logger.error("Unknown startup kind on readyForWork")
            return@adviseOn
          }

          // The span runs from the project's creation time, stored in nanoseconds in its user
          // data, to now, both converted to milliseconds.
          SolutionLifecycleCollector.logReadyForWork(project, value,
                                                     TimeUnit.NANOSECONDS.toMillis(project.getUserData(ProjectImpl.CREATION_TIME)!!),
                                                     TimeUnit.NANOSECONDS.toMillis(System.nanoTime()))
        }
        // adviseOnce handles only the first full-startup event, so the flag and the metrics are
        // set once per project lifetime.
        project.solution.solutionLifecycle.fullStartupFinished.adviseOnce(project.lifetime) {
          logger.info("Full ${if (it.isCold) "cold" else "warm"} solution load with caches took ${it.fullStartupTime} milliseconds.")
          getInstance(project).isBackendLoaded.set(true)
          // Two spans are recorded, one from this host's creation and one from the project's
          // creation, both ending now.
          SolutionLifecycleCollector.trackBackendActivity(project, "R#.Full.Startup.Finished",
                                                          getInstance(project).creationTime,
                                                          TimeUnit.NANOSECONDS.toMillis(System.nanoTime()))
          SolutionLifecycleCollector.trackBackendActivity(project, "R#.Full.Startup.Finished.Enchanted",
                                                          TimeUnit.NANOSECONDS.toMillis(project.getUserData(ProjectImpl.CREATION_TIME)!!),
                                                          TimeUnit.NANOSECONDS.toMillis(System.nanoTime()))
          SolutionLifecycleCollector.logStartupSolution(project, it)
        }
      }
    }
  }
}
