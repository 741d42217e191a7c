/*
 * Builds the protocol descriptions of a solution to open. It handles either an existing solution
 * file or a virtual solution made from a directory and a list of project files. Folder and project
 * paths are converted to '/' separators before they go into the model.
 */
package com.jetbrains.rider.projectView

import com.intellij.util.PathUtil
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdVirtualSolution
import java.io.File

object SolutionDescriptionFactory {
    fun existing(solutionFilePath: String, displayName: String?): RdExistingSolution {
        val solutionFilePathUnified = PathUtil.toSystemIndependentName(solutionFilePath)
        // Example: "C:\sln\App.sln" gives folder "C:/sln", file name "App.sln" and, with no
        // displayName, display name "App.sln".
        val solutionFolder = PathUtil.getParentPath(solutionFilePathUnified)
        val solution = RdExistingSolution(solutionFolder)

        val fileName = PathUtil.getFileName(solutionFilePath)
        solution.solutionFileName.set(fileName)
        solution.solutionDisplayName.set(displayName ?: fileName)
        return solution
    }

    fun virtual(solutionDirectory: String,
               projectFilePaths: List<String>): RdVirtualSolution {
        // The directory's last path element becomes the name, e.g. "/work/Demo" gives "Demo".
        val solutionName = File(solutionDirectory).name
        return virtual(solutionName, solutionDirectory, projectFilePaths)
    }

    fun virtual(solutionName: String,
               solutionDirectory: String,
               projectFilePaths: List<String>): RdVirtualSolution {
        val solutionFolderUnified = PathUtil.toSystemIndependentName(solutionDirectory)
        // Project paths keep their given order and duplicates.
        val projectFileUnified = projectFilePaths.map { PathUtil.toSystemIndependentName(it) }
        return RdVirtualSolution(solutionName, solutionFolderUnified, projectFileUnified)
    }
}
