// Stand-in for the host platform's Module: a module entity of a project's workspace model.
package com.intellij.openapi.module

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.entities.ModuleEntity

class Module(val project: Project, val entity: ModuleEntity) {
  val name: String get() = entity.name
}
