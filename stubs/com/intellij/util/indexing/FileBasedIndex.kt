// Stand-in for the host platform's file-based indexes: index ids, which indexes each file is indexed by
// (IndexingStamp), and the project's indexable files.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.indexing.roots.IndexableFilesIterator
import java.util.concurrent.ConcurrentHashMap

class ID<K, V> private constructor(val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic
    fun <K, V> create(name: String): ID<K, V> = ID(name)
  }
}

object IndexingStamp {
  private val states = ConcurrentHashMap<Int, MutableSet<ID<*, *>>>()

  /** Records that the file [fileId] is indexed by [indexId] as it is now. */
  @JvmStatic
  fun setFileIndexedStateCurrent(fileId: Int, indexId: ID<*, *>) {
    states.computeIfAbsent(fileId) { ConcurrentHashMap.newKeySet() }.add(indexId)
  }

  /** The indexes the file [fileId] is indexed by. */
  @JvmStatic
  fun getNontrivialFileIndexedStates(fileId: Int): List<ID<*, *>> = states[fileId]?.toList() ?: emptyList()
}

abstract class FileBasedIndex {
  companion object {
    @JvmStatic
    fun getInstance(): FileBasedIndex = FileBasedIndexImpl
  }
}

object FileBasedIndexImpl : FileBasedIndex() {
  /** One walk over the project's folder, taking the files the workspace model has under its entities. */
  fun getIndexableFilesProviders(project: Project): List<IndexableFilesIterator> =
    listOfNotNull(project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }?.let { ProjectFilesIterator(it) })

  private class ProjectFilesIterator(private val root: VirtualFile) : IndexableFilesIterator {
    override fun iterateFiles(project: Project, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean {
      val provider = IndexingIteratorsProvider.getInstance(project)
      fun walk(file: VirtualFile): Boolean =
        if (file.isDirectory) file.children.all { walk(it) }
        else !provider.shouldBeIndexed(file) || !fileFilter.accept(file) || fileIterator.processFile(file)
      return walk(root)
    }
  }
}
