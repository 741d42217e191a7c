// Stand-in for the host platform's conversion of a file path into a workspace file url.
package com.intellij.platform.workspace.storage.impl.url

import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import com.intellij.platform.workspace.storage.url.VirtualFileUrlManager
import java.nio.file.Path

fun Path.toVirtualFileUrl(virtualFileManager: VirtualFileUrlManager): VirtualFileUrl =
  virtualFileManager.fromPath(toAbsolutePath().normalize().toString())
