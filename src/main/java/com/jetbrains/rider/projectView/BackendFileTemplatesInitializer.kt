package com.jetbrains.rider.projectView

import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rider.model.fileTemplateModel
import com.jetbrains.rider.model.projectModelTasks
import com.jetbrains.rider.model.riderSolutionLifecycle

// ensure that fileTemplateModel etc. is initialized once this initializer is created
class BackendFileTemplatesInitializer(private val project: Project) {
  init {
    // Deferred to a later event-dispatch pass rather than run in the constructor; reading these
    // properties forces the models to be created.
    application.invokeLater { initializeSolutionModels() }
  }
  
  private fun initializeSolutionModels() {
    // these calls initialize fileTemplateModel et al
    project.solution.solutionLifecycle
    project.solution.riderSolutionLifecycle
    project.solution.projectModelTasks
    project.solution.fileTemplateModel
  }
}
