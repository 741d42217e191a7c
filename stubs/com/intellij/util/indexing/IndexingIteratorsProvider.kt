// Stand-in for the host platform's choice of the files to index: those under an entity of the project's workspace model.
package com.intellij.util.indexing

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.backend.workspace.toVirtualFileUrl

@Service(Service.Level.PROJECT)
class IndexingIteratorsProvider(private val project: Project) {
  /** True when [file] or a folder above it is the url of an entity of the workspace model. */
  fun shouldBeIndexed(file: VirtualFile): Boolean {
    val model = WorkspaceModel.getInstance(project)
    val index = model.currentSnapshot.getVirtualFileUrlIndex()
    var current: VirtualFile? = file
    while (current != null) {
      if (index.findEntitiesByUrl(current.toVirtualFileUrl(model.virtualFileUrlManager)).any()) return true
      current = current.parent
    }
    return false
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): IndexingIteratorsProvider = project.getService(IndexingIteratorsProvider::class.java)
  }
}
