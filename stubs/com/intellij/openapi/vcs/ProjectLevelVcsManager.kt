// Stand-in for the host platform's ProjectLevelVcsManager: which version control covers which folder of a project.
// No version control is set up by this host, so a folder is covered only by one registered with setVcsFor.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class ProjectLevelVcsManager(private val project: Project) {
  private val roots = ConcurrentHashMap<VirtualFile, AbstractVcs>()

  /** The version control of the nearest root above [file] (or [file] itself), or null. */
  fun getVcsFor(file: VirtualFile): AbstractVcs? =
    roots.entries.filter { VfsUtilCore.isAncestor(it.key, file, false) }.maxByOrNull { it.key.path.length }?.value

  /** Puts the folder [root] and all under it under [vcs]. */
  fun setVcsFor(root: VirtualFile, vcs: AbstractVcs) {
    roots[root] = vcs
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectLevelVcsManager = project.getService(ProjectLevelVcsManager::class.java)
  }
}
