/*
 * Supplies the special paths for a project by combining a locally derived settings folder with
 * paths reported by the backend diagnostics model. Each backend kind is mapped onto the platform's
 * file or folder kind.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.specialPaths.SpecialPathEntry
import com.intellij.diagnostic.specialPaths.SpecialPathsProvider
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.RdSpecialPathKind
import com.jetbrains.rider.model.diagnosticsModel
import com.jetbrains.rider.projectView.solution
import java.nio.file.Path

class RiderProjectSpecialPathsProvider : SpecialPathsProvider {
    override fun collectPaths(project: Project?): List<SpecialPathEntry> {
        // A null project yields no entries at all, not even the settings folder.
        if (project == null) return emptyList()

        return buildList {
            val basePath = project.basePath
            if (basePath != null) {
                // The .idea folder under the base path is listed as a folder without checking that
                // it exists on disk.
                val defPathInIdea = Path.of(basePath, ".idea")
                add(SpecialPathEntry("PROJECT StorePath", defPathInIdea.toAbsolutePath().toString(), SpecialPathEntry.Kind.Folder))
            }

            // Backend entries follow the local one, in the order the model's map yields them.
            addAll(project.solution.diagnosticsModel.specialPaths.map {
                SpecialPathEntry(it.value.description, it.value.fullPath, when (it.value.kind) {
                    RdSpecialPathKind.File -> SpecialPathEntry.Kind.File
                    RdSpecialPathKind.Folder -> SpecialPathEntry.Kind.Folder
                })
            })
        }
    }
}
