/*
 * Refreshes the project model view whenever the IDE's UI settings change by firing an update that
 * asks the updater to update all presentations for this project.
 */
package com.jetbrains.rider.projectView.views

import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.openapi.project.Project
import com.jetbrains.rider.projectView.ProjectModelViewUpdater

class ProjectViewUISettingsChangeListener(private val project: Project) : UISettingsListener {
    override fun uiSettingsChanged(uiSettings: UISettings) {
        // Runs on any settings change, without checking which setting changed.
        ProjectModelViewUpdater.fireUpdate(project) { refreshPresentations(it) }
    }

    private fun refreshPresentations(updater: ProjectModelViewUpdater) {
        updater.updateAllPresentations()
    }
}
