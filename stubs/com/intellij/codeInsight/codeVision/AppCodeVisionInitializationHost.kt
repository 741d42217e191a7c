// Stand-in for the host platform's code vision initialization host: remembers the projects it was run for.
package com.intellij.codeInsight.codeVision

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.util.Collections
import java.util.WeakHashMap

@Service(Service.Level.APP)
class AppCodeVisionInitializationHost {
  private val initialized = Collections.newSetFromMap(WeakHashMap<Project, Boolean>())

  /** True the first time for [project], false after. */
  fun runForProjectIfNotInitialized(project: Project): Boolean = initialized.add(project)

  companion object {
    suspend fun getInstanceSuspending(): AppCodeVisionInitializationHost = application.service()
  }
}
