package com.jetbrains.rider.projectView

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity
import javax.swing.Icon

/** Gives the icon of a project-model node before the built-in rules of calculateIcon do; null leaves it to them. */
interface ProjectModelIconProvider {
  companion object {
    val EP_NAME: ExtensionPointName<ProjectModelIconProvider> = ExtensionPointName.create("com.intellij.rider.projectModelIconProvider")
  }

  fun getIcon(project: Project, entity: ProjectModelEntity): Icon?
}
