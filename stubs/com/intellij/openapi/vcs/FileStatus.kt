// Stand-in for the host platform's file statuses under version control and their manager of a project.
package com.intellij.openapi.vcs

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.EventListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class FileStatus(val id: String) {
  override fun toString(): String = id

  companion object {
    @JvmField val NOT_CHANGED = FileStatus("NOT_CHANGED")
    @JvmField val MODIFIED = FileStatus("MODIFIED")
    @JvmField val ADDED = FileStatus("ADDED")
    @JvmField val DELETED = FileStatus("DELETED")
    @JvmField val UNKNOWN = FileStatus("UNKNOWN")
    @JvmField val IGNORED = FileStatus("IGNORED")
  }
}

interface FileStatusListener : EventListener {
  fun fileStatusesChanged() {}
  fun fileStatusChanged(virtualFile: VirtualFile) {}
}

/** Keeps the statuses set for files of the project and tells the listeners of changes. */
@Service(Service.Level.PROJECT)
class FileStatusManager(private val project: Project) {
  private val statuses = ConcurrentHashMap<VirtualFile, FileStatus>()
  private val listeners = CopyOnWriteArrayList<FileStatusListener>()

  fun getStatus(file: VirtualFile): FileStatus = statuses[file] ?: FileStatus.NOT_CHANGED

  fun setStatus(file: VirtualFile, status: FileStatus) {
    statuses[file] = status
    listeners.forEach { it.fileStatusChanged(file) }
  }

  fun fileStatusesChanged() = listeners.forEach { it.fileStatusesChanged() }

  fun addFileStatusListener(listener: FileStatusListener, parentDisposable: Disposable) {
    listeners.add(listener)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { listeners.remove(listener) }
  }

  fun addFileStatusListener(listener: FileStatusListener) {
    listeners.add(listener)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileStatusManager = project.getService(FileStatusManager::class.java)
  }
}
