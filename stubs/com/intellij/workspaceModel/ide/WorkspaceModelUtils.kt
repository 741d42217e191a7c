// Stand-in for the host platform's workspace url helpers: a url as a path, and url ancestry.
package com.intellij.workspaceModel.ide

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path
import java.nio.file.Paths

fun VirtualFileUrl.toPath(): Path = Paths.get(presentableUrl)

object VirtualFileUrlManagerUtil {
  /** True when [url] is [parent] or lies under it. */
  @JvmStatic
  fun isEqualOrParentOf(parent: VirtualFileUrl, url: VirtualFileUrl): Boolean {
    var current: VirtualFileUrl? = url
    while (current != null) {
      if (current == parent) return true
      current = current.parent
    }
    return false
  }
}
