/*
 * Project extension properties find the attached Solution and derive paths, a name and kind flags
 * from its open strategy's description. Lookup goes through findSolutionOrNull, which reads
 * SolutionInitializerService.solutionKey from the project's user data and, if that is empty,
 * requests the service and reads the key again. Properties built on solution throw
 * IllegalArgumentException when no solution is found, while hasSolution checks without throwing.
 */
package com.jetbrains.rider.projectView

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdCLionSolution
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdSolutionDescription
import com.jetbrains.rd.ide.model.RdSolutionOpenStrategy
import com.jetbrains.rd.ide.model.RdTemporarySolution
import com.jetbrains.rd.ide.model.RdVirtualSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.valueOrThrow
import java.io.File
import java.nio.file.Path

val Project.solution : Solution
  get() =
    findSolutionOrNull(this) ?: throw IllegalArgumentException("solution can't be null")

val Project.hasSolution: Boolean
  get() =
    findSolutionOrNull(this) != null

private fun findSolutionOrNull(project: Project): Solution? {
  val solutionFromKey = project.getUserData(SolutionInitializerService.solutionKey)
  if (solutionFromKey != null)
    return solutionFromKey.solution

  val manager: ComponentManager = project
  // trigger service initialization if it's not initialized yet
  manager.getService(SolutionInitializerService.Service::class.java)
    ?: throw IllegalStateException("Service ${SolutionInitializerService.Service::class.java} not found in container $manager")
  // The key is read again because the service lookup may have stored the solution; null here means
  // there is no solution rather than an error.
  val solutionAfterInitialization = project.getUserData(SolutionInitializerService.solutionKey)
  return solutionAfterInitialization?.solution
}

/**
 * An existing solution joins its directory and file name, so directory /a with file b.sln gives
 * /a/b.sln; a virtual solution with exactly one project file gives that file, and otherwise gives
 * its directory.
 */
fun getPath(strategy: RdSolutionOpenStrategy): String = when(val description = strategy.description) {
  is RdExistingSolution -> Path.of(description.solutionDirectory).resolve(description.solutionFileName.valueOrThrow).toString()
  is RdVirtualSolution -> description.projectFilePaths.singleOrNull() ?: description.solutionDirectory
  is RdTemporarySolution -> description.solutionTempDirectory
  is RdCLionSolution -> description.rootDirectory
  else -> throw Exception("Unknown description")
}

val Project.solutionDescription: RdSolutionDescription
  get() = solution.solutionOpenStrategy.description

val Project.isExistingSolution
  get() = solutionDescription is RdExistingSolution

/**
 * Only virtual solutions with no project files count.
 */
val Project.isDirectorySolution
  get() = solutionDescription.let { it is RdVirtualSolution && it.projectFilePaths.isEmpty() }

val Project.isTemporarySolution
  get() = solutionDescription is RdTemporarySolution

fun getPath(solution: Solution) = getPath(solution.solutionOpenStrategy)

val Project.solutionPath: String
  get() = getPath(solution)

val Project.solutionFile: File
  get() = File(solutionPath)

/**
 * A path that is a directory is kept; otherwise its parent is used, so /a/b.sln gives /a.
 */
val Project.solutionDirectory: File
  get() = with(solutionFile) { if(isDirectory) this else parentFile }

val Project.solutionDirectoryPath: Path
  get() = solutionDirectory.toPath()

val Project.solutionName: String
  get() = solutionFile.nameWithoutExtension

/**
 * Beyond plain equality, two existing solutions match on directory and file name, and two virtual
 * ones match on directory, name and the same project paths in the same order; any other pair is
 * unequal.
 */
fun isSolutionDescriptionsEqual(x: RdSolutionDescription, y: RdSolutionDescription): Boolean {
  if (x == y) return true
  if (x is RdExistingSolution && y is RdExistingSolution)
    return x.solutionDirectory == y.solutionDirectory &&
           x.solutionFileName.valueOrNull == y.solutionFileName.valueOrNull
  if (x is RdVirtualSolution && y is RdVirtualSolution) {
    if (x.solutionDirectory == y.solutionDirectory &&
      x.solutionName == y.solutionName &&
        x.projectFilePaths.size == y.projectFilePaths.size) {
      return x.projectFilePaths.withIndex().all { y.projectFilePaths[it.index] == it.value }
    }
    return false
  }

  return false
}

val Project.solutionFilterPath: Path?
  get() =
    when (val description = solutionDescription) {
      is RdExistingSolution -> {
        // The check ignores case, so X.SLNF counts too; any other file name gives null.
        if (description.solutionFileName.valueOrThrow.endsWith(".slnf", true))
          Path.of(description.solutionDirectory).resolve(description.solutionFileName.valueOrThrow)
        else null
      }

      else -> null
    }
