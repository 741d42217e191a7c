package com.jetbrains.rider.projectView

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

/**
 * A view of the project model (the solution tree and the like) that is told to refresh its nodes.
 */
interface ProjectModelViewUpdater {
  companion object {
    val EP_NAME: ExtensionPointName<ProjectModelViewUpdater> = ExtensionPointName.create("com.intellij.rider.projectModelViewUpdater")

    /**
     * Runs [action] on every view of [project], on the UI thread: at once when called there, else
     * later; not at all once the project is disposed.
     */
    fun fireUpdate(project: Project, action: (ProjectModelViewUpdater) -> Unit) {
      val run = {
        if (!project.isDisposed) EP_NAME.getExtensionList(project).forEach(action)
      }
      if (application.isDispatchThread) run() else application.invokeLater(run)
    }
  }

  /** Rebuilds the whole view. */
  fun updateAll()

  /** Refreshes how every node looks, keeping the tree. */
  fun updateAllPresentations()

  /** Refreshes the nodes of [file]. */
  fun update(file: VirtualFile)

  /** Refreshes the node of [entity] (nothing when there is none). */
  fun update(entity: ProjectModelEntity?)

  /** Refreshes the node of [entity] and every node under it. */
  fun updateWithChildren(entity: ProjectModelEntity)

  /** Refreshes the nodes of [file] and every node under them. */
  fun updateWithChildren(file: VirtualFile)

  /** Readies the view before the project model first arrives. */
  fun prepareFirstTime()
}
