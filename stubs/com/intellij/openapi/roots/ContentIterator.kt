// Stand-in for the host platform's ContentIterator: told of each file of a walk; false stops the walk.
package com.intellij.openapi.roots

import com.intellij.openapi.vfs.VirtualFile

fun interface ContentIterator {
  fun processFile(fileOrDir: VirtualFile): Boolean
}
