/*
 * Resolves where a project entry of a solution points on disk and looks up the sections written
 * inside that project's block. getPath expands environment variables in pathString, turns the
 * result into a Path relative to the solution's folder, and caches it. The owning solution comes
 * from the item's parent and is found on first use. Section lookups keep only the Project-typed
 * SectionDefinition children with the requested name.
 */
package com.jetbrains.rider.projectView.solutionStructure.definitions

import com.intellij.openapi.util.component1
import com.intellij.openapi.util.component2
import com.intellij.util.EnvironmentUtil
import com.intellij.util.UriUtil
import com.jetbrains.rider.utils.EnvironmentUtils
import java.io.File
import java.nio.file.Path
import java.util.UUID

sealed class ProjectDefinition(
  val name: String,
  val pathString: String,
  val projectGuid: UUID,
  val projectTypeGuid: UUID,
  items: List<DefinitionItem>
) : CompositeDefinitionItem(items) {

  /**
   * The parent must be a SolutionDefinition by the time this is first read, or the cast throws.
   */
  val solutionDefinition: SolutionDefinition by lazy { parent as SolutionDefinition }

  private var calculatedPath : Path? = null
  /**
   * A null result is not cached, so an HTTP(S) path is worked out again on every call.
   */
  fun getPath() : Path? {
    if (calculatedPath == null) {
      calculatedPath = resolvePath()
    }
    return calculatedPath
  }

  /**
   * Example on a "/" platform: solution at /work/s.sln and pathString "src\App\App.csproj" become
   * "src/App/App.csproj" and then /work/src/App/App.csproj.
   */
  private fun resolvePath() : Path? {
    val root = solutionDefinition.location.parent
    val environment = EnvironmentUtil.getEnvironmentMap()

    val expandedPath = EnvironmentUtils.expandVariables(pathString, environment, emptyMap())!!

    val (protocol, path) = UriUtil.splitScheme(expandedPath)

    // HTTP(S) locations are not resolved
    if (protocol.equals("http", ignoreCase = true) || protocol.equals("https", ignoreCase = true)) {
      return null
    }

    // A file: path is resolved against the solution folder as is, with no separator normalization.
    if (protocol.equals("file", ignoreCase = true)) {
      return root.resolve(path)
    }

    // Both slash kinds become the platform separator, so paths written on Windows still resolve
    // elsewhere.
    val separator = if (File.separator == "/") "/" else """\\"""
    val normalizedPath = path.replace("""[/\\]""".toRegex(), separator)
    val normalizedFile = Path.of(normalizedPath)

    return if (!normalizedFile.isAbsolute) root.resolve(normalizedFile) else normalizedFile
  }

  abstract val actualProjectName : String

  private fun projectLevelSections() =
    items.filterIsInstance<SectionDefinition>().filter { it.type == SectionDefinitionType.Project }

  fun getProjectSections(sectionName: String): List<SectionDefinition> =
    projectLevelSections().filter { it.sectionName == sectionName }
}
