/*
 * Represents one node of a solution tree: a project or solution folder with its GUIDs, its name,
 * and the solution item files attached to it. Nodes link to each other through parent and
 * children, which updateParent keeps consistent. A node's path is computed on each read from its
 * parent, so moving a solution folder changes its path. dump renders the tree as indented text.
 * Marks are built either from a parsed solution definition or from a bare project file path.
 */
package com.jetbrains.rider.projectView.solutionStructure

import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.text.NaturalComparator
import com.jetbrains.rider.projectView.solutionStructure.definitions.ProjectDefinition
import com.jetbrains.rider.projectView.solutionStructure.definitions.SolutionFolderDefinition
import com.jetbrains.rider.utils.ProjectTypeGuidGuesser
import com.jetbrains.rider.utils.UUIDUtils
import java.nio.file.Path
import java.util.Comparator
import java.util.UUID
import kotlin.io.path.name
import kotlin.io.path.nameWithoutExtension

internal class ProjectMark private constructor(
    val projectGuid: UUID,
    val projectTypeGuid: UUID,
    val name: String,
    val isSolutionFolder: Boolean,
    private val pathGetter: (ProjectMark?) -> Path?,
    val solutionItems: HashSet<Path>
) {
    val children: HashSet<ProjectMark> = hashSetOf()

    var parent: ProjectMark? = null
    /**
     * Recomputed on each read. For a solution folder the result depends on the current parent.
     */
    val path: Path? get() = pathGetter(parent)

    /**
     * When true, dump of the parent omits this node and its subtree.
     */
    var isHiddenInFilter = false

    /**
     * Detaches the node from the old parent's children before attaching it to the new one, so a
     * node appears under one parent only. Passing null makes it a root.
     */
    fun updateParent(parent: ProjectMark?) {
        this.parent?.children?.remove(this)
        this.parent = parent
        this.parent?.children?.add(this)
    }

    /**
     * Lists solution items before child marks, each sorted by natural order so "p2" comes before
     * "p10". For example, a node "Src" with item b.txt and child Lib at indent 0 gives "Src\n
     * b.txt\n  Lib".
     */
    fun dump(indent: Int): String {
        var tree = "  ".repeat(indent) + name
        solutionItems
            .sortedWith(Comparator.comparing<Path, String>({ it.name }, NaturalComparator.INSTANCE))
            .forEach {
                tree += "\n" + "  ".repeat(indent + 1) + it.name
            }
        children
            .filterNot { it.isHiddenInFilter }
            .sortedWith(Comparator.comparing<ProjectMark, String>({ it.name }, NaturalComparator.INSTANCE))
            .forEach {
                tree += "\n" + it.dump(indent + 1)
            }

        return tree
    }

    companion object {
        fun createFromDefinition(definition: ProjectDefinition): ProjectMark {
            val name = definition.actualProjectName
            val isSolutionFolder = definition is SolutionFolderDefinition
            // A solution folder resolves against its parent mark, or against the solution directory at top level
            val pathGetter = { ancestor: ProjectMark? ->
                (if (isSolutionFolder) (if (ancestor == null) definition.solutionDefinition.location.parent else ancestor.path)?.resolve(definition.pathString) else definition.getPath())
                    ?.normalize()
            }

            // Each SolutionItems property value is resolved against the solution directory. For
            // example, "docs\readme.md" with a solution at /s/a.sln becomes /s/docs/readme.md, and
            // repeated entries collapse into one.
            val solutionItemPaths: HashSet<Path> =
                definition.getProjectSections("SolutionItems")
                    .flatMap { section ->
                        section.properties.map { property ->
                            val solutionItem = FileUtil.toSystemIndependentName(property.propertyValue)
                            val solutionItemPath = definition.solutionDefinition.location.parent.resolve(solutionItem).normalize()
                            solutionItemPath
                        }
                    }.toHashSet()

            return ProjectMark(definition.projectGuid, definition.projectTypeGuid, name, isSolutionFolder, pathGetter, solutionItemPaths)
        }

        /**
         * Builds a mark from a project file alone. The GUID is derived from the file name without
         * its extension, the type GUID is guessed from the path, and the path ignores any parent.
         */
        fun createFromPath(path: Path): ProjectMark {
            val name = path.nameWithoutExtension
            val guid = UUIDUtils.createFromString(name)
            val projectTypeGuid = ProjectTypeGuidGuesser.calculateTypeGuid(path)
            val pathGetter = { _: ProjectMark? -> path }

            return ProjectMark(guid, projectTypeGuid, name, false, pathGetter, hashSetOf())
        }
    }
}
