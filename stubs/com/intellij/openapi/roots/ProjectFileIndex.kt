// Stand-in for the host platform's project file index; this host keeps no libraries, so no file is in one.
package com.intellij.openapi.roots

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class ProjectFileIndex(private val project: Project) {
  fun isInLibrary(file: VirtualFile): Boolean = false

  /** Whether [file] lies under an excluded url of the workspace model. */
  fun isExcluded(file: VirtualFile): Boolean {
    val model = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project)
    val path = file.toNioPath()
    return model.currentSnapshot.entities(com.intellij.platform.workspace.jps.entities.ExcludeUrlEntity::class.java)
      .any { path.startsWith(java.nio.file.Paths.get(it.url.presentableUrl)) }
  }

  /** The nearest folder at or above [file] that an entity of the workspace model stands for. */
  fun getContentRootForFile(file: VirtualFile): VirtualFile? {
    val model = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project)
    val index = model.currentSnapshot.getVirtualFileUrlIndex()
    var current: VirtualFile? = if (file.isDirectory) file else file.parent
    while (current != null) {
      val url = model.virtualFileUrlManager.getOrCreateFromUrl(current.url)
      if (index.findEntitiesByUrl(url).any()) return current
      current = current.parent
    }
    return null
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = project.getService(ProjectFileIndex::class.java)
  }
}
