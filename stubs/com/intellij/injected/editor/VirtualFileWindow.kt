// Stand-in for the host platform's VirtualFileWindow: the file of an injected fragment, which lives in its host file.
package com.intellij.injected.editor

import com.intellij.openapi.vfs.VirtualFile

interface VirtualFileWindow {
  val delegate: VirtualFile
}
