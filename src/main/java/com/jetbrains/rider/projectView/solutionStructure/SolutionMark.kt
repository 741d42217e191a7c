/*
 * Builds a tree of project marks for an opened solution, from a .sln file, from a .slnf filter
 * that points to a .sln, or from a virtual solution's list of project files. For file-based
 * solutions, NestedProjects entries link children to parents, filter membership sets each mark's
 * hidden flag, and only parentless marks are kept as roots. Any failure to read a filter gives an
 * empty mark instead of an exception. dump renders the visible roots as text.
 */
package com.jetbrains.rider.projectView.solutionStructure

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.NaturalComparator
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdVirtualSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.projectView.getPath
import com.jetbrains.rider.projectView.solutionStructure.definitions.SolutionDefinition
import com.jetbrains.rider.utils.UUIDUtils
import org.jetbrains.annotations.TestOnly
import org.jetbrains.io.JsonReaderEx
import org.jetbrains.io.JsonUtil
import java.io.File
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

class SolutionMark private constructor(
    val solutionPath: Path?,
    /**
     * Not null iff the solution is a .slnf file
     */
    val solutionFilterPath: Path?,
    internal val projectMarks: List<ProjectMark>,
    var solutionName: String
) {
    /**
     * Only root marks are walked here, sorted by name in natural order, so "Proj2" comes before
     * "Proj10"; each gets a trailing newline, and an empty solution gives "".
     */
    fun dump(): String {
        var result = ""
        projectMarks.filterNot { it.isHiddenInFilter }
            .sortedWith(compareBy(NaturalComparator.INSTANCE) { it.name })
            .forEach { result += it.dump(0) + "\n" }
        return result
    }

    companion object {
        fun canCreateFrom(solution: Solution): Boolean {
            val description = solution.solutionOpenStrategy.description
            if (description is RdExistingSolution) {
                // valueOrThrow throws when the file name has no value yet, instead of returning
                // false.
                return isSolutionFileName(description.solutionFileName.valueOrThrow)
            }
            if (description is RdVirtualSolution) {
                return true
            }
            return false
        }

        private fun isSolutionFileName(it: String): Boolean {
            // && binds tighter than ||, so this reads as (.sln and not the snapshot name) or
            // .slnf; the snapshot name is an exact, case-sensitive match.
            return it.endsWith(".sln", ignoreCase = true) && it != RsCppSnapshotSln
                    || it.endsWith(".slnf", ignoreCase = true)
        }

        /**
         * The strategy checks match canCreateFrom, but the file name is not checked again; any
         * other strategy gets an empty mark.
         */
        fun createFromSolution(solution: Solution): SolutionMark {
            val description = solution.solutionOpenStrategy.description
            if (description is RdExistingSolution) {
                return buildFromSolutionFile(Path.of(getPath(solution)))
            }
            if (description is RdVirtualSolution) {
                return createFromVirtualSolution(description)
            }
            return createEmpty()
        }

        @TestOnly
        fun createFromPath(path: Path): SolutionMark {
            return buildFromSolutionFile(path)
        }

        private fun createEmpty(): SolutionMark {
            // Null paths, no projects and an empty name.
            return SolutionMark(null, null, emptyList(), "")
        }

        private fun buildFromSolutionFile(path: Path): SolutionMark {
            var filteredProjects: List<Path>? = null
            var solutionPathName: Path? = path
            var filterSolutionPath: Path? = null
            // This check is case-insensitive, like isSolutionFileName, so "X.SLNF" is read as a
            // solution filter.
            if (path.name.endsWith(".slnf", ignoreCase = true)) {
                filterSolutionPath = path
                val (solutionPath, projects) = parseSolutionFilter(path)
                solutionPathName = solutionPath
                filteredProjects = projects
            }
            // Null here means parseSolutionFilter failed, so a broken filter gives an empty mark.
            if (solutionPathName == null) {
                return createEmpty()
            }
            val solutionDefinition = SolutionDefinition.read(solutionPathName)

            // Grouping by GUID keeps every project even when GUIDs repeat, so each key maps to a
            // list.
            val parsedProjects = solutionDefinition.projects.groupBy(
                keySelector = { it.projectGuid },
                valueTransform = { ProjectMark.createFromDefinition(it) })

            val nestedProjectsDefinitions =
                solutionDefinition.getGlobalSections("NestedProjects").flatMap { it.properties }

            nestedProjectsDefinitions.map {
                // Keys are GUIDs wrapped in curly brackets, child on the left and parent on the
                // right; unknown GUIDs give null.
                val child = parsedProjects[UUIDUtils.parseCurlyBracketsValue(it.propertyName)]
                val parent = parsedProjects[UUIDUtils.parseCurlyBracketsValue(it.propertyValue)]
                child to parent
            }.forEach {
                // A parent GUID shared by two projects makes singleOrNull return null, so its
                // children get no parent and stay roots.
                it.first?.forEach { childMark -> childMark.updateParent(it.second?.singleOrNull()) }
            }

            // This runs after nesting because a solution folder's hidden flag is derived from its
            // children.
            parsedProjects.values.flatten().forEach {
                it.isHiddenInFilter = isFilteredOut(it, filteredProjects)
            }

            // Marks with a still-null parent become roots, including children whose parent GUID
            // was not found.
            val mainMarks = parsedProjects.values.flatten().filter { it.parent == null }
            return SolutionMark(solutionPathName, filterSolutionPath, mainMarks, solutionPathName.nameWithoutExtension)
        }

        private fun createFromVirtualSolution(solution: RdVirtualSolution): SolutionMark {
            val solutionName = solution.solutionName
            // Here the path is the directory, not a solution file, and marks stay flat with no
            // nesting or filter.
            val solutionPath = Path.of(solution.solutionDirectory)

            val mainMarks = solution.projectFilePaths
                .map { ProjectMark.createFromPath(Path.of(it)) }
            return SolutionMark(solutionPath, null, mainMarks, solutionName)
        }

        /**
         * .sln file name that is not accepted by [canCreateFrom]
         */
        private const val RsCppSnapshotSln = "rscpp-snapshot.sln"

        private fun parseSolutionFilter(solutionPath: Path): Pair<Path?, List<Path>?> {
            try {
                val solutionFilterFile = solutionPath.toFile()
                val jsonText =
                    FileUtil.loadFile(solutionFilterFile, "UTF-8").removePrefix("\uFEFF")
                val parsed = JsonReaderEx(jsonText).lenient(true).use {
                    JsonUtil.nextObject(it).get("solution") as Map<*, *>
                }
                // "path" resolves against the filter file's directory, while project entries
                // resolve against the .sln file's directory.
                val sln = solutionFilterFile.parentFile.resolve(parsed["path"] as String)
                @Suppress("UNCHECKED_CAST")
                val proj = (parsed["projects"] as List<String>)
                    .map {
                        // "\\\\" is a regex replacement for one literal backslash, so on Windows
                        // "src/App/App.csproj" becomes "src\App\App.csproj".
                        val fileSeparator = if (File.separator == "/") "/" else "\\\\"
                        val normalizedPath = Regex("""[/\\]""").replace(it, fileSeparator)
                        Path.of(sln.parent, normalizedPath)
                    }.toList()
                return sln.toPath() to proj
            } catch (e: Throwable) {
                Logger.getInstance(SolutionMark::class.java).warn(e)
                return null to null
            }
        }

        private fun isFilteredOut(projectMark: ProjectMark, filterMarks: List<Path>?): Boolean {
            return if (projectMark.isSolutionFolder) {
                // An empty folder is never hidden; a non-empty folder is hidden only when every
                // child is hidden, checked recursively.
                if (projectMark.children.isEmpty()) false
                else projectMark.children.all { isFilteredOut(it, filterMarks) }
            } else {
                // Without a filter nothing is hidden; otherwise a project stays visible only when
                // its path equals a listed path.
                if (filterMarks == null) false
                else !filterMarks.contains(projectMark.path)
            }
        }
    }
}
