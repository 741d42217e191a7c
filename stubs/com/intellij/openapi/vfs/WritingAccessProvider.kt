// Stand-in for the host platform's WritingAccessProvider: an extension that tells which files may be written and asks to make them writable.
package com.intellij.openapi.vfs

abstract class WritingAccessProvider {
  /** Whether [file] may be made writable at all. */
  open fun isPotentiallyWritable(file: VirtualFile): Boolean = true

  /** Asks to make [files] writable; returns those that stay read-only. */
  abstract fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile>

}
