// Stand-in for the host platform's indexable-file walks and their filter that lets each file through once.
package com.intellij.util.indexing.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter

interface IndexableFilesIterator {
  /** Walks the files, each that [fileFilter] accepts told to [fileIterator]; false when the walk was stopped. */
  fun iterateFiles(project: Project, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean
}

class IndexableFilesDeduplicateFilter private constructor() : VirtualFileFilter {
  private val seen = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

  override fun accept(file: VirtualFile): Boolean = seen.add(file.path)

  companion object {
    @JvmStatic
    fun create(): IndexableFilesDeduplicateFilter = IndexableFilesDeduplicateFilter()
  }
}
