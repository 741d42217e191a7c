/*
 * Pairs a path with the CPU and OS kind of the machine it belongs to, so it can be extended with
 * that machine's separator rules and turned into an absolute form that SFTP accepts.
 */
package com.jetbrains.rider

import com.intellij.openapi.diagnostic.Logger
import com.intellij.remote.RemoteFile
import com.jetbrains.rider.util.OSKind

private val logger = Logger.getInstance(PathInfo::class.java)

data class PathInfo(val path: String, val cpuKind: CPUKind) {
  // SFTP provider requires that all paths start from /.
  val sftpPath = computeSftpPath()

  // Each folder is joined onto the previous result using Windows rules when osKind is Windows, and
  // the cpuKind carries over to the new PathInfo.
  fun appendPath(vararg folders: String): PathInfo {
    var file = RemoteFile.createRemoteFile(path, cpuKind.osKind == OSKind.Windows)
    folders.forEach {
      file = RemoteFile.createRemoteFile(file.path, it, cpuKind.osKind == OSKind.Windows)
    }
    return PathInfo(file.path, cpuKind)
  }

  private fun computeSftpPath(): String {
    // Example: on Windows, "C:\a" becomes "/C:/a". A relative path on another OS, such as "a/b",
    // only gains the leading slash.
    if (path.startsWith("/")) return path
    var fixedPath = "/" + path
    if (cpuKind.osKind == OSKind.Windows) fixedPath = fixedPath.replace('\\', '/')
    logger.info("""Path "$path" transformed to SFTP "$fixedPath"""")
    return fixedPath
  }
}
