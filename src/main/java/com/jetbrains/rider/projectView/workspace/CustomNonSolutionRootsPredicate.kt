package com.jetbrains.rider.projectView.workspace

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * Tells of roots that are indexed with the solution but are not part of it (for example, a tool's own
 * folders); files under them are left out where only the solution's files are wanted.
 */
interface CustomNonSolutionRootsPredicate {
  fun isUnderCustomNonSolutionRoot(project: Project, file: VirtualFile): Boolean

  companion object {
    val EP_NAME: ExtensionPointName<CustomNonSolutionRootsPredicate> = ExtensionPointName.create("com.intellij.rider.customNonSolutionRootsPredicate")
  }
}
