// Stand-in for the host platform's VirtualFileManager: finds files by URL.
package com.intellij.openapi.vfs

abstract class VirtualFileManager {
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
