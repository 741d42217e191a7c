package com.jetbrains.rider.document

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.jetbrains.rider.projectView.workspace.ProjectModelEntity

/** Lets a plug-in keep project-model contexts from being chosen when a document is opened. */
interface RiderDocumentBehaviour {
  /** True to skip [entity] as the context a document of the project is opened in. */
  fun skipInDocumentOpening(project: Project, entity: ProjectModelEntity): Boolean

  companion object {
    val EP_NAME = ExtensionPointName<RiderDocumentBehaviour>("com.intellij.rider.documentBehaviour")
  }
}
