package com.jetbrains.rider.projectView

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.util.application
import com.jetbrains.rd.ide.model.RdConfigurationAndPlatform
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.projectView.solutionStructure.definitions.SolutionDefinition
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.isDirectory

/**
 * Tells how the solution of a project is opened: from the path the project was opened from.
 */
open class SolutionOpenStrategyProvider {
  companion object {
    val instance: SolutionOpenStrategyProvider get() = application.service()

    private val projectExtensions = setOf("csproj", "vbproj", "fsproj", "vcxproj", "proj")
  }

  /**
   * A .sln or .slnf file opens as that solution; a project file as a solution of that one project;
   * a folder as a solution of the folder. Null when the project was opened from no path (the default project).
   */
  open fun getOpenStrategy(project: Project): RdSolutionOpenStrategy? {
    val path = project.getUserData(ProjectImpl.PROJECT_PATH) ?: project.projectFilePath?.let { Path.of(it) } ?: return null
    val description = when {
      path.isDirectory() -> SolutionDescriptionFactory.virtual(path.toString(), emptyList())
      path.extension.lowercase() in projectExtensions -> SolutionDescriptionFactory.virtual(path.parent.toString(), listOf(path.toString()))
      else -> SolutionDescriptionFactory.existing(path.toString(), null)
    }
    return RdOpenSolution(description)
  }

  /**
   * The first configuration and platform a solution file lists ("Debug|Any CPU"); null for other
   * solutions or when the file lists none.
   */
  open fun getActiveConfigurationAndPlatform(solution: Solution): RdConfigurationAndPlatform? {
    val description = solution.solutionOpenStrategy.description as? RdExistingSolution ?: return null
    val file = Path.of(description.solutionDirectory).resolve(description.solutionFileName.valueOrThrow)
    if (!file.extension.equals("sln", ignoreCase = true)) return null
    val first = SolutionDefinition.read(file).getGlobalSections("SolutionConfigurationPlatforms")
                  .flatMap { it.properties }.firstOrNull() ?: return null
    val parts = first.propertyName.split('|')
    return RdConfigurationAndPlatform(parts[0].trim(), parts.getOrElse(1) { "" }.trim())
  }
}
