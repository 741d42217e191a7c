/*
 * Holds project initialization until the project's preloaded services are done, and also waits for
 * the backend to report how the solution is starting. A child coroutine runs alongside the preload
 * join: outside CLion it waits for the registry and may preload the code vision host. Then, only
 * in a non-modal context, it waits for the startup kind. For a warm start it also waits until
 * readyForWork becomes true. `finishInitialization` runs after the preload jobs finish, and `run`
 * returns only once both paths complete.
 */
package com.jetbrains.rider.projectView

import com.intellij.codeInsight.codeVision.AppCodeVisionInitializationHost
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.contextModality
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.InitProjectActivity
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils
import com.intellij.util.application
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.riderSolutionLifecycle
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

// Adapter of SolutionInitializerService to InitProjectActivity
internal class SolutionInitializerActivity : InitProjectActivity {
  companion object {
    private val LOG = Logger.getInstance(SolutionInitializerActivity::class.java)
  }

  override suspend fun run(project: Project) {
    coroutineScope {
      val solutionLifecycle = project.solution.riderSolutionLifecycle
      // UNDISPATCHED runs this block on the current thread up to its first suspension, so its
      // checks begin before the preload join below.
      launch(start = CoroutineStart.UNDISPATCHED) {
        if (PlatformUtils.isCLion()) return@launch
        Registry.awaitLoad()

        // Preload the code vision initialization host for this project
        if (Registry.`is`("rider.codeVision.zeroWidth.preload.enabled")) {
          val host = AppCodeVisionInitializationHost.getInstanceSuspending()
          host.runForProjectIfNotInitialized(project)
        }

        LOG.info("Wait for startup kind from the backend")

        // A missing context modality counts as non-modal, so this wait is skipped only under an
        // actual modal state.
        val modality = coroutineContext.contextModality() ?: ModalityState.nonModal()
        if (modality != ModalityState.nonModal()) return@launch

        val startupKind = solutionLifecycle.startupKind.awaitNextNotNullValue()
        // Cold returns at once without blocking; Warm also suspends until readyForWork next turns
        // true.
        when (startupKind) {
          SolutionStartupKind.Cold -> {
            LOG.info("SolutionStartupKind is cold. Do not block project initialization")
            return@launch
          }
          SolutionStartupKind.Warm -> {
            LOG.info("SolutionStartupKind is warm. wait until readyForWork is true")
            solutionLifecycle.readyForWork.awaitNextTrueValue()
          }
        }

        LOG.info("Ready for work")
      }

      // Wait for the services preloaded for the project before finishing initialization
      val scope = (project as ProjectImpl).asyncPreloadServiceScope
      // This snapshots the scope's children now; jobs added to the scope later are not joined.
      val jobs = scope.coroutineContext.job.children.toList().toTypedArray()
      joinAll(*jobs)
      // This can run while the launched child is still waiting on the backend.
      application.service<SolutionInitializerService>().finishInitialization(project)
    }
  }
}
