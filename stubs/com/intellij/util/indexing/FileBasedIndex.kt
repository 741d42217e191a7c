// Stand-in for the host platform's file-based indexes: index ids, which indexes each file is indexed by
// (IndexingStamp), and the project's indexable files, walked per workspace-model content root.
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ContentRootEntity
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
  /** One walk over the files of each content root of [project]'s workspace model. */
  fun getIndexableFilesProviders(project: Project): List<IndexableFilesIterator> =
    WorkspaceModel.getInstance(project).currentSnapshot.entities(ContentRootEntity::class.java).toList().mapNotNull { root ->
      VirtualFileManager.getInstance().findFileByUrl(root.url.url)?.let { RootIterator(it) }
    }

  private class RootIterator(private val root: VirtualFile) : IndexableFilesIterator {
    override fun iterateFiles(project: Project, fileIterator: ContentIterator, fileFilter: VirtualFileFilter): Boolean {
      fun walk(file: VirtualFile): Boolean {
        if (!fileFilter.accept(file)) return true
        if (!fileIterator.processFile(file)) return false
        return !file.isDirectory || file.children.all { walk(it) }
      }
      return walk(root)
    }
  }
}
