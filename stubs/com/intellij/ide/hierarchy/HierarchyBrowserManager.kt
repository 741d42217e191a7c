// Stand-in for the host platform's hierarchy tool window of a project: its content manager holds the hierarchy browsers
// opened; and the type hierarchy's providers, registered by language (com.intellij.typeHierarchyProvider).
package com.intellij.ide.hierarchy

import com.intellij.lang.LanguageExtension
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager

@Service(Service.Level.PROJECT)
class HierarchyBrowserManager(private val project: Project) {
  /** Where the console is the UI, the user sees which tab it shows. */
  val contentManager = ContentManager {
    if (!com.intellij.openapi.application.ApplicationManager.getApplication().isHeadlessEnvironment) com.intellij.idea.HostConsole.output.println("Hierarchy shows: ${it?.displayName}")
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): HierarchyBrowserManager = project.getService(HierarchyBrowserManager::class.java)
  }
}

class LanguageTypeHierarchy private constructor() : LanguageExtension<HierarchyProvider>("com.intellij.typeHierarchyProvider") {
  companion object {
    @JvmField
    val INSTANCE = LanguageTypeHierarchy()
  }
}
