/*
 * Wraps the platform's writing access checks so that each answer is also stored on the files under
 * READONLY_FILE_KEY. Subclasses supply the actual decisions through the two abstract methods.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.WritingAccessProvider

/**
 * Please ensure that this class instances are stateless
 */
abstract class RiderWritingAccessProvider : WritingAccessProvider() {

  protected abstract fun doIsPotentiallyWritable(file: VirtualFile): Boolean

  final override fun isPotentiallyWritable(file: VirtualFile): Boolean {
    // The mark is cleared first, so a file that is writable now does not keep true from an earlier
    // check.
    file.putUserData(READONLY_FILE_KEY, null)
    return doIsPotentiallyWritable(file)
      .also { if (!it) file.putUserData(READONLY_FILE_KEY, true) }
  }

  protected abstract fun doRequestWriting(files: Collection<VirtualFile>): Collection<VirtualFile>

  /**
   * Every requested file loses its mark, and then each file returned by doRequestWriting is marked
   * true; these are the files that could not be made writable.
   */
  final override fun requestWriting(files: Collection<VirtualFile>): Collection<VirtualFile> {
    files.forEach {
      it.putUserData(READONLY_FILE_KEY, null)
    }
    return doRequestWriting(files).also {
      it.forEach {
        it.putUserData(READONLY_FILE_KEY, true)
      }
    }
  }
}
