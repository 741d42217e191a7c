package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileCopyEvent
import com.intellij.openapi.vfs.VirtualFileEvent
import com.intellij.openapi.vfs.VirtualFileListener
import com.intellij.openapi.vfs.VirtualFileMoveEvent
import com.intellij.openapi.vfs.VirtualFilePropertyEvent
import com.intellij.openapi.vfs.VirtualFileVisitor
import com.jetbrains.rider.model.RdDeltaType
import com.jetbrains.rider.vfs.VfsIgnoreChangesRequester

internal class VfsDeltaCollector(val index: VfsWatchPathTree): VirtualFileListener {
  companion object {
    private val logger = Logger.getInstance(VfsDeltaCollector::class.java)
  }

  /**
   * Keyed by path in insertion order; each path holds at most one merged change, see putDelta.
   */
  val deltas = LinkedHashMap<String, RdDeltaType>()

  override fun fileCreated(event: VirtualFileEvent) {
    // Changes made through a VfsIgnoreChangesRequester never reach the deltas.
    if (event.requestor is VfsIgnoreChangesRequester) return
    processRecursively(event.file, RdDeltaType.Created)
  }

  override fun beforeFileDeletion(event: VirtualFileEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    processRecursively(event.file, RdDeltaType.Deleted)
  }

  /**
   * A move is recorded as a deletion at the old location here and a creation at the new one in
   * fileMoved.
   */
  override fun beforeFileMovement(event: VirtualFileMoveEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    processRecursively(event.file, RdDeltaType.Deleted)
  }

  override fun fileMoved(event: VirtualFileMoveEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    processRecursively(event.file, RdDeltaType.Created)
  }

  override fun fileCopied(event: VirtualFileCopyEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    processRecursively(event.file, RdDeltaType.Created)
  }

  override fun contentsChanged(event: VirtualFileEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    recordChange(event.file, RdDeltaType.Changed)
  }

  // Before a rename the file under its old name is recorded as deleted.
  override fun beforePropertyChange(event: VirtualFilePropertyEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    if (event.propertyName == VirtualFile.PROP_NAME) {
      val file = event.file
      if (file.isDirectory) {
        processRecursively(file, RdDeltaType.Deleted)
      } else {
        recordChange(file, RdDeltaType.Deleted)
      }
    }
  }

  override fun propertyChanged(event: VirtualFilePropertyEvent) {
    if (event.requestor is VfsIgnoreChangesRequester) return
    val file = event.file
    when(event.propertyName) {
      VirtualFile.PROP_NAME -> {
        if (file.isDirectory) {
          // A renamed directory is recorded as created together with its children
          processRecursively(file, RdDeltaType.Created)
        } else {
          recordChange(file, RdDeltaType.Created)
        }
      }
      else -> {
        recordChange(file, RdDeltaType.Changed)
      }
    }
  }

  private fun recordChange(it: VirtualFile, change: RdDeltaType) {
    // A file counts when a watch root covers it or it was requested on its own; anything else is
    // dropped.
    if (index.findWatchRoot(it) != null || index.containsRequestedFile(it)) {
      if (logger.isTraceEnabled) logger.trace("Process $it with type ${change.name}")
      putDelta(it, change)
    } else if (logger.isTraceEnabled)
      logger.trace("Skip $it with type ${change.name}, no watch root found")
  }

  private fun processRecursively(root: VirtualFile, change: RdDeltaType) {
    if (logger.isTraceEnabled)
      logger.trace("Recursively process $root")

    // Slow processing is logged when it exceeds the threshold
    val threshold = 200L
    val start = System.currentTimeMillis()
    try {
      val rootDirEntry = index.findWatchRoot(root)
      // Under a recursive root every descendant is recorded, so the index tree is not consulted
      // further.
      if (rootDirEntry?.type == VfsWatchRootType.Recursive) {
        putDelta(root, change)
        recordDescendants(root, change)
        return
      }

      if (rootDirEntry?.type == VfsWatchRootType.Flat) {
        putDelta(root, change)
      }

      // Only children known to the index are visited
      val rootEntry = index.getEntry(root) ?: return
      processChildren(root, change, rootEntry)
    }
    finally {
      val duration = System.currentTimeMillis() - start
      if (duration > threshold) {
        val application = ApplicationManager.getApplication()
        // The slow-run warning is only logged in unit test mode.
        if (application != null && application.isUnitTestMode)
          logger.warn("Recursively process $root took $duration ms, threshold $threshold ms")
      }
    }
  }

  private fun processChildren(parent: VirtualFile, change: RdDeltaType, parentEntry: VfsWatchRootEntry) {
    // A requested file is recorded even when it is not itself a watch root.
    if (index.containsRequestedFile(parent)) putDelta(parent, change)
    getChildFiles(parent).forEach { child ->
      // Direct children of a flat watch root are tracked
      if (parentEntry.type == VfsWatchRootType.Flat) putDelta(child, change)
      val name = child.name
      // Children the index has no entry for are not descended into.
      val entry = index.getChildEntry(parentEntry, name) ?: return@forEach

      when(entry.type) {
        VfsWatchRootType.Recursive -> {
          putDelta(child, change)
          recordDescendants(child, change)
        }
        VfsWatchRootType.Flat -> {
          putDelta(child, change)
          processChildren(child, change, entry)
        }
        else -> {
          processChildren(child, change, entry)
        }
      }
    }
  }

  private fun recordDescendants(root: VirtualFile, change: RdDeltaType) {
    VfsUtilCore.visitChildrenRecursively(
      root,
      object : VirtualFileVisitor<Any>(
        NO_FOLLOW_SYMLINKS,
      ) {
        override fun visitFile(file: VirtualFile): Boolean {
          putDelta(file, change)
          return true
        }
      }
    )
  }

  private fun getChildFiles(root: VirtualFile): List<VirtualFile> {
    val rootEntry = index.getEntry(root)
    // Only children whose names the index holds are returned, and those no longer on disk are
    // skipped.
    val childrenIds = rootEntry?.children ?: emptySet<Int>()

    val files = mutableListOf<VirtualFile>()
    for (childId in childrenIds) {
      // Every child id in an entry is expected to have a name; a missing one fails fast.
      val name = index.getNameById(childId) ?: error("Name cannot be null")
      root.fileSystem.findFileByPath(FileUtil.join(root.path, name))?.let {
        files.add(it)
      }
    }
    return files
  }

  // Merges the new change with the one already recorded for the path
  private fun putDelta(root: VirtualFile, change: RdDeltaType) {
    val path = root.path
    val previousChange = deltas[path]
    // A Created followed by Deleted cancels out, a Deleted followed by Created becomes Changed,
    // and a Deleted after Changed wins; every other pair keeps the earlier entry.
    when {
      previousChange == null -> deltas[path] = change
      previousChange == RdDeltaType.Created -> {
        when(change) {
          RdDeltaType.Changed -> {}
          RdDeltaType.Created -> {}
          RdDeltaType.Deleted -> deltas.remove(path)
        }
      }
      previousChange == RdDeltaType.Deleted -> {
        when(change) {
          RdDeltaType.Changed -> {}
          RdDeltaType.Created -> deltas[path] = RdDeltaType.Changed
          RdDeltaType.Deleted -> {}
        }
      }
      previousChange == RdDeltaType.Changed -> {
        when(change) {
          RdDeltaType.Changed -> {}
          RdDeltaType.Created -> {}
          RdDeltaType.Deleted -> deltas[path] = RdDeltaType.Deleted
        }
      }
    }
  }
}
