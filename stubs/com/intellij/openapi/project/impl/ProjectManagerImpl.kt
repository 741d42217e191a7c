// Stand-in for the host platform's project manager: keeps the projects the launcher opened.
package com.intellij.openapi.project.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.util.concurrent.CopyOnWriteArrayList

class ProjectManagerImpl : ProjectManager() {
  private val open = CopyOnWriteArrayList<Project>()
  private val default by lazy { ProjectImpl(null) }

  fun add(project: Project) = open.add(project)
  fun remove(project: Project) = open.remove(project)

  override fun getOpenProjects(): Array<Project> = open.toTypedArray()
  override fun getDefaultProject(): Project = default
}
