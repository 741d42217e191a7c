// Stand-in for the host platform's ChangeListManager: the files a version control ignores, and actions run once the
// change lists are up to date. The lists here are always up to date (nothing scans in the background).
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList

@Service(Service.Level.PROJECT)
class ChangeListManager(private val project: Project) {
  private val ignoredRoots = CopyOnWriteArrayList<VirtualFile>()

  /** Whether [file] is one of the ignored files or under an ignored folder. */
  fun isIgnoredFile(file: VirtualFile): Boolean = ignoredRoots.any { VfsUtilCore.isAncestor(it, file, false) }

  fun addIgnored(file: VirtualFile) {
    ignoredRoots.add(file)
  }

  /** Runs [afterUpdate] on the UI thread once the lists are up to date. */
  fun invokeAfterUpdate(afterUpdate: Runnable, mode: InvokeAfterUpdateMode, title: String?, state: Any?) {
    ApplicationManager.getApplication().invokeLater(afterUpdate)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ChangeListManager = project.getService(ChangeListManager::class.java)
  }
}
