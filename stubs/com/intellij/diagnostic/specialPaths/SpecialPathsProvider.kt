// Stand-in for the host platform's special paths extension (`specialPathsProvider`): the paths every provider
// names are listed together by collectAll.
package com.intellij.diagnostic.specialPaths

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface SpecialPathsProvider {
  fun collectPaths(project: Project?): List<SpecialPathEntry>

  companion object {
    val EP_NAME: ExtensionPointName<SpecialPathsProvider> = ExtensionPointName.create("com.intellij.specialPathsProvider")

    /** The entries of all providers, in their order. */
    fun collectAll(project: Project?): List<SpecialPathEntry> = EP_NAME.extensionList.flatMap { it.collectPaths(project) }
  }
}
