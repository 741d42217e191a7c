/*
 * An extension point for crumbs the front end builds itself: plug-ins register implementations
 * under the name in EP_NAME, and each one is asked for the crumbs of one document in a project.
 */
package com.jetbrains.rider.breadcrumbs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.ui.components.breadcrumbs.Crumb

/** Crumbs of the front end's own, shown before the backend's. */
interface CustomFileBreadcrumbExtensions {
  fun createCustomCrumbs(project: Project, document: Document): List<Crumb>

  companion object {
    val EP_NAME: ExtensionPointName<CustomFileBreadcrumbExtensions> = ExtensionPointName.create("com.intellij.rider.customFileBreadcrumbExtensions")
  }
}
