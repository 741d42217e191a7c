package com.jetbrains.rider.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.RdProjectIndentSettings
import com.jetbrains.rider.model.riderIndentSettingsModel
import com.jetbrains.rider.projectView.solution

/** The indent settings the backend sent ahead for the projects of the solution. */
@Service(Service.Level.PROJECT)
class RiderPrefetchedIndentOptions(private val project: Project) {
  /** The settings of the project of [projectModelId], null until the backend has sent them. */
  fun getIndentSettings(projectModelId: Int): RdProjectIndentSettings? = project.solution.riderIndentSettingsModel.settings[projectModelId]

  companion object {
    fun getInstance(project: Project): RiderPrefetchedIndentOptions = project.service()
  }
}
