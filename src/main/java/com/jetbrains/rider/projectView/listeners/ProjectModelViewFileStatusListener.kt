/*
 * Forwards VCS file status changes from FileStatusManager to the project model view. A change to
 * every status redraws all node presentations, while a change to one file updates only that file's
 * nodes. Both paths go through ProjectModelViewUpdater.fireUpdate, which supplies the updater.
 */
package com.jetbrains.rider.projectView.listeners

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FileStatusListener
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rider.projectView.ProjectModelViewUpdater

class ProjectModelViewFileStatusListener(private val project: Project) : FileStatusListener, Disposable {
    init {
        // Registration is skipped only in headless runs outside unit tests. Passing this as the
        // parent disposable removes the listener when this object is disposed.
        if (!application.isHeadlessEnvironment || application.isUnitTestMode) {
            FileStatusManager.getInstance(project).addFileStatusListener(this, this)
        }
    }
    override fun fileStatusesChanged() {
        ProjectModelViewUpdater.fireUpdate(project) {
            updateAllPresentations(it)
        }
    }

    override fun fileStatusChanged(virtualFile: VirtualFile) {
        ProjectModelViewUpdater.fireUpdate(project) {
            updateFileStatus(virtualFile, it)
        }
    }

    override fun dispose() {
    }

    private fun updateAllPresentations(projectModelViewUpdater: ProjectModelViewUpdater) {
        projectModelViewUpdater.updateAllPresentations()
    }

    private fun updateFileStatus(file: VirtualFile, projectModelViewUpdater: ProjectModelViewUpdater) {
        projectModelViewUpdater.update(file)
    }

}
