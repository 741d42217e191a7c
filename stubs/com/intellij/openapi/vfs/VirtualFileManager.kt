// Stand-in for the host platform's VirtualFileManager: finds files by URL.
package com.intellij.openapi.vfs

abstract class VirtualFileManager {
  private val asyncListeners = java.util.concurrent.CopyOnWriteArrayList<AsyncFileListener>()
  private val managerListeners = java.util.concurrent.CopyOnWriteArrayList<VirtualFileManagerListener>()

  fun addAsyncFileListener(listener: AsyncFileListener, parentDisposable: com.intellij.openapi.Disposable) {
    asyncListeners.add(listener)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { asyncListeners.remove(listener) }
  }

  fun addVirtualFileManagerListener(listener: VirtualFileManagerListener, parentDisposable: com.intellij.openapi.Disposable) {
    managerListeners.add(listener)
    com.intellij.openapi.util.Disposer.register(parentDisposable) { managerListeners.remove(listener) }
  }

  /**
   * Applies a change of the file system with its [events] told around it: the async listeners prepare,
   * bulk listeners hear `before`, [change] runs, then the appliers and bulk listeners hear `after`.
   */
  fun <T> applyChange(events: List<com.intellij.openapi.vfs.newvfs.events.VFileEvent>, change: () -> T): T {
    val appliers = asyncListeners.mapNotNull { it.prepareChange(events) }
    val publisher = com.intellij.openapi.application.ApplicationManager.getApplication()?.messageBus?.syncPublisher(VFS_CHANGES)
    appliers.forEach { it.beforeVfsChange() }
    publisher?.before(events)
    val result = change()
    appliers.forEach { it.afterVfsChange() }
    publisher?.after(events)
    return result
  }

  /** Tells the manager listeners of a refresh session around [refresh]. */
  fun <T> refreshSession(asynchronous: Boolean, refresh: () -> T): T {
    managerListeners.forEach { it.beforeRefreshStart(asynchronous) }
    try {
      return refresh()
    }
    finally {
      managerListeners.forEach { it.afterRefreshFinish(asynchronous) }
    }
  }

  abstract fun findFileByUrl(url: String): VirtualFile?
  abstract fun refreshAndFindFileByUrl(url: String): VirtualFile?
  abstract fun getFileSystem(protocol: String): VirtualFileSystem?

  private class Impl : VirtualFileManager() {
    override fun getFileSystem(protocol: String): VirtualFileSystem? = if (protocol == StandardFileSystems.FILE_PROTOCOL) LocalFileSystem.getInstance() else null
    override fun findFileByUrl(url: String): VirtualFile? = getFileSystem(url.substringBefore("://"))?.findFileByPath(VfsUtilCore.urlToPath(url))
    override fun refreshAndFindFileByUrl(url: String): VirtualFile? = findFileByUrl(url)
  }

  companion object {
    private val INSTANCE: VirtualFileManager = Impl()

    @JvmStatic
    fun getInstance(): VirtualFileManager = INSTANCE

    /** The topic of the bulk file events of a refresh (the same as the bulk listener's). */
    @JvmField
    val VFS_CHANGES = com.intellij.openapi.vfs.newvfs.BulkFileListener.VFS_CHANGES
  }
}
