// Stand-in for the front-end client layer's path helpers.
package com.jetbrains.rdclient.util.idea

import java.io.File

fun toIOFile(path: String): File = File(path)

/** The local file behind a virtual file. */
fun com.intellij.openapi.vfs.VirtualFile.toIOFile(): File = File(path)

/** The virtual file at [path] on the local disk, looked up again on disk first when [refresh]. */
fun toVirtualFile(path: String, refresh: Boolean): com.intellij.openapi.vfs.VirtualFile? =
  if (refresh) com.intellij.openapi.vfs.LocalFileSystem.getInstance().refreshAndFindFileByPath(path)
  else com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByPath(path)

@JvmName("toIOFileOf")
fun String.toIOFile(): File = File(this)

/** The virtual file at this path, as [toVirtualFile] finds it. */
@JvmName("toVirtualFileOf")
fun String.toVirtualFile(refresh: Boolean): com.intellij.openapi.vfs.VirtualFile? = toVirtualFile(this, refresh)
