// Stand-in for the host platform's VirtualFileFilter: which files a walk takes.
package com.intellij.openapi.vfs

fun interface VirtualFileFilter {
  fun accept(file: VirtualFile): Boolean
}
