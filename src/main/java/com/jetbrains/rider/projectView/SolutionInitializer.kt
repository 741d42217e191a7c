/*
 * Forwards a deprecated object-style entry point to the application-level
 * SolutionInitializerService.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy

@Deprecated("Use SolutionInitializerService")
object SolutionInitializer {
  @Deprecated("Use SolutionInitializerService.initSolution instead", ReplaceWith("com.intellij.util.application.service<SolutionInitializerService>().initSolution(project, strategy)"))
  fun initSolution(project: Project, strategy: RdSolutionOpenStrategy) {
    // The service is looked up on the application, not on the project, and the project is passed
    // to it as an argument.
    application.service<SolutionInitializerService>().initSolution(project, strategy)
  }
}
