// Stand-in for the front-end client layer's path helpers.
package com.jetbrains.rdclient.util.idea

import java.io.File

fun toIOFile(path: String): File = File(path)

/** The local file behind a virtual file. */
fun com.intellij.openapi.vfs.VirtualFile.toIOFile(): File = File(path)
