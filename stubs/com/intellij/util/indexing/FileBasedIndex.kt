// Stand-in for the host platform's file-based indexes: index ids, which indexes each file is indexed by
// (IndexingStamp), the project's indexable files, and their indexing (the trigram index of each text file).
package com.intellij.util.indexing

import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ContentIterator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.util.indexing.roots.IndexableFilesIterator
import com.intellij.util.indexing.roots.IndexableFilesDeduplicateFilter
import com.intellij.openapi.vfs.VirtualFileWithId
import com.intellij.find.ngrams.TrigramIndex
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener
import com.intellij.platform.backend.workspace.WorkspaceModelTopics
import com.intellij.platform.workspace.storage.VersionedStorageChange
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

  /** The host's indexing of the project: each text file of the indexable files indexed by the trigram index, at open and after each change of the workspace model. */
  fun startIndexing(project: Project) {
    fun index() = getIndexableFilesProviders(project).forEach { provider ->
      provider.iterateFiles(project, { file ->
        // a file of no registered type is text when its content is (no NUL among its first bytes), as the host detects it
        if (!file.fileType.isBinary || file.contentsToByteArray().take(1024).none { it == 0.toByte() })
          IndexingStamp.setFileIndexedStateCurrent((file as VirtualFileWithId).id, TrigramIndex.INDEX_ID)
        true
      }, IndexableFilesDeduplicateFilter.create())
    }
    project.messageBus.connect(project).subscribe(WorkspaceModelTopics.CHANGED, object : WorkspaceModelChangeListener {
      override fun changed(event: VersionedStorageChange) = index()
    })
    index()
  }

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
