// Stand-in for the front-end client layer's backend of a project: the solution the project's backend serves.
package com.jetbrains.rdclient.services

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.Solution

abstract class IdeBackend(val project: Project) {
  abstract val solution: Solution

  companion object {
    @JvmStatic
    fun getInstance(project: Project): IdeBackend = project.service<IdeBackend>()
  }
}
