// Stand-in for the host platform's project file index; this host keeps no libraries, so no file is in one.
package com.intellij.openapi.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class ProjectFileIndex(private val project: Project) {
  fun isInLibrary(file: VirtualFile): Boolean = false

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
