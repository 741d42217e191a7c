package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

/**
 * Fills the workspace model before the backend has sent its project model. This front end keeps no copy
 * of an earlier session's model, so every start is cold and the model comes from the backend alone.
 */
@Service(Service.Level.PROJECT)
class WorkspaceModelInitializer(private val project: Project) {
  /** True when the model was filled from a kept copy; none is kept, so the backend's prototype is used. */
  val isApplicable: Boolean get() = false

  /** A cold start has no model to show until the backend sends one. */
  val isColdStart: Boolean get() = true

  /**
   * Takes the backend's [prototype] (with its solution [prototypeSolution]) into [target], which already
   * holds [targetSolution]: the backend's entities of [target] are replaced by those of the prototype;
   * entities the front end added itself stay.
   */
  fun merge(prototype: MutableEntityStorage, prototypeSolution: ProjectModelEntity, target: MutableEntityStorage, targetSolution: ProjectModelEntity) {
    if (prototypeSolution.url != targetSolution.url) {
      LOG.warn("The solution changed: ${targetSolution.url} -> ${prototypeSolution.url}")
    }
    target.replaceBySource({ it is WorkspaceModelUpdater.RiderBackendEntitySource || it is WorkspaceModelUpdater.RiderBackendTransientEntitySource }, prototype)
  }

  /** Tells in the log when the model the front end shows is of another solution than the backend's. */
  fun validateFrontendWorkspaceModel(frontendSolution: ProjectModelEntity?, backendSolution: ProjectModelEntity?) {
    if (frontendSolution != null && backendSolution != null && frontendSolution.url != backendSolution.url) {
      LOG.warn("Front end solution ${frontendSolution.url} differs from the backend's ${backendSolution.url}")
    }
  }

  companion object {
    private val LOG = Logger.getInstance(WorkspaceModelInitializer::class.java)

    fun getInstance(project: Project): WorkspaceModelInitializer = project.service()
  }
}
