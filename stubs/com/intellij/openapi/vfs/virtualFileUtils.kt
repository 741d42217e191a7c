// Stand-in for the host platform's Kotlin helpers of virtual files.
package com.intellij.openapi.vfs

import java.nio.file.Path

/** A file that is not a directory. */
val VirtualFile.isFile: Boolean get() = isValid && !isDirectory

/** The file's path on the local disk, or null when it has none. */
fun VirtualFile.toNioPathOrNull(): Path? = runCatching { toNioPath() }.getOrNull()
