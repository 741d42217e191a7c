package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.intellij.util.application

class VfsIterator private constructor(private val project: Project) {
  companion object {
    /**
     * Reads the disposed flag under a read action; returns null for a disposed project.
     */
    fun create(project: Project): VfsIterator? = application.runReadAction(Computable { createIfNotDisposed(project) })

    private fun createIfNotDisposed(project: Project) =
      if (project.isDisposed) null else VfsIterator(project)

    private fun acceptAllFiles(file: VirtualFile) = true
    private fun acceptAllDirectories(file: VirtualFile) = true

    /**
     * A disposed project counts as excluded, so the walk stops descending.
     */
    private fun isDisposedOrExcluded(iterator: VfsIterator, file: VirtualFile) =
      iterator.project.isDisposed || iterator.projectFileIndex.isExcluded(file)
  }

  private val projectFileIndex = ProjectFileIndex.getInstance(project)
  private val application = ApplicationManager.getApplication()

  fun visitFileOrDirectoryRecursively(file: VirtualFile, iterator: ContentIterator) {
    // The same iterator gets both files and directories.
    visitChildrenRecursively(file, iterator, iterator)
  }

  fun visitChildrenRecursively(file: VirtualFile) {
    // Every file is accepted and the walk never stops early.
    visitChildrenRecursively(file, ::acceptAllFiles)
  }

  fun visitChildrenRecursively(file: VirtualFile, fileIterator: ContentIterator) {
    visitChildrenRecursively(file, fileIterator, ::acceptAllDirectories)
  }

  fun visitChildrenRecursively(file: VirtualFile, fileIterator: ContentIterator, directoryIterator: ContentIterator) {
    VfsUtilCore.visitChildrenRecursively(file, object : VirtualFileVisitor<Any>() {
      override fun visitFile(file: VirtualFile): Boolean {
        // Returning false from the file iterator skips the rest of that entry's handling and stops
        // nothing else.
        if (!file.isDirectory) return fileIterator.processFile(file)
        // Excluded directories are reported but not descended into
        if (isExcluded(file)) {
          directoryIterator.processFile(file)
          return false
        }
        return directoryIterator.processFile(file)
      }
    })
  }

  /**
   * The index lookup runs under a read action because the visit may run outside one.
   */
  private fun isExcluded(file: VirtualFile) = application.runReadAction(Computable { isDisposedOrExcluded(this, file) })
}
