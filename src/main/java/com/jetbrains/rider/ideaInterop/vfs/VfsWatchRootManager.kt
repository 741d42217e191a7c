/*
 * Tracks VFS watch roots requested per file and applies batched changes to LocalFileSystem.
 * Callers queue QueueItems through register, and update drains the queue in order, folding each
 * item's old and new root into watchRequests. Several requested files can share one root, which is
 * recursive if any of them asks for that. Collected changes become one replaceWatchedRoots call,
 * whose returned requests are bound back to their roots. register, update and cleanup assert the
 * dispatch thread when an application exists, and the event log is shared by all instances.
 */
package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.platform.util.applicationOrNull
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.util.idea.TimeLogger
import java.io.File

@Suppress("UnstableApiUsage")
class VfsWatchRootManager(
  private val localFileSystem: LocalFileSystem,
  private val filter: VfsWatchRootFilter?
) {

  /**
   * Key is the watched root, and the value maps each requested file to whether it wants a
   * recursive watch.
   */
  private val watchRequests = hashMapOf<File, WatchRequestInfo>()
  /**
   * Pending changes, consumed first-in first-out by update.
   */
  private val queue: ArrayDeque<QueueItem> = ArrayDeque(20)

  fun register(queueItem: QueueItem) {
    applicationOrNull?.assertIsDispatchThread()
    queue.addLast(queueItem)
  }

  fun cleanup() {
    applicationOrNull?.assertIsDispatchThread()

    // Roots whose request is still null, such as roots rejected by the filter, are skipped.
    val removeRequests = watchRequests.values.mapNotNull { it.request }
    localFileSystem.removeWatchedRoots(removeRequests)
    queue.clear()
    watchRequests.clear()
  }

  fun update() {
    logger.trace("update(): start")
    applicationOrNull?.assertIsDispatchThread()

    if (queue.isEmpty()) {
      logger.trace("update(): return because queue.isEmpty")
      return
    }

    val timeLogger = TimeLogger()
    val removeRequests = arrayListOf<LocalFileSystem.WatchRequest>()
    val recursiveRoots = arrayListOf<String>()
    val flatRoots = arrayListOf<String>()

    // These local functions exist so their references can be handed to processQueue as callbacks
    // that fill this update's lists.
    fun onRootChanged(file: File, isRecursive: Boolean) = collectPath(this, recursiveRoots, flatRoots, file, isRecursive)
    fun onRequestChanged(request: LocalFileSystem.WatchRequest?) = collectRequest(removeRequests, request)

    logger.trace("update(): Prepare watch requests / START")
    timeLogger.section("Prepare watch requests") { processQueue(this, ::onRequestChanged, ::onRootChanged) }
    logger.trace("update(): Prepare watch requests / FINISH")

    logger.trace("update(): Replace watched roots in VFS / START")
    // This runs after processQueue because it sends the lists that processQueue filled.
    timeLogger.section("Replace watched roots in VFS") { replaceWatchedRoots2(this, removeRequests, recursiveRoots, flatRoots) }
    logger.trace("update(): Replace watched roots in VFS / FINISH")

    val logMessage =
      timeLogger.complete("${recursiveRoots.size} recursive and ${flatRoots.size} flat roots updated")
    logger.trace(logMessage)

    // The shared log is appended to only in internal mode, and dump prints it.
    if (applicationOrNull?.isInternal == true)
      eventLog.append(logMessage).append('\n')

    logger.trace("update(): finish")
  }

  fun dump(): String {
    val sb = StringBuilder()
    sb.appendLine("External roots: ")
    for (item in watchRequests.entries.sortedBy { it.key.path }) {
      sb.appendLine("${item.key} Recursive: ${item.value.isRecursive}")
    }

    sb.appendLine()
    sb.appendLine("Log: ")
    sb.append(eventLog)

    return sb.toString()
  }

  /**
   * For example, {a=false, b=true} is recursive, and removing b makes it flat, which processQueue
   * treats as a change of the root.
   */
  class WatchRequestInfo(val requestedFiles: HashMap<File, Boolean>, var request: LocalFileSystem.WatchRequest? = null) {
    val isRecursive: Boolean
      get() = requestedFiles.any { it.value }
  }

  class QueueFileItem private constructor(val file: File, val isRecursive: Boolean) {
    companion object {
      /**
       * A non-directory is watched through its parent as a flat root, and a file with no parent
       * gets no item.
       */
      fun create(file: File, info: RdWatchRootInfo): QueueFileItem? {
        return if (info.isDirectory) {
          QueueFileItem(file, info.isRecursive)
        } else {
          if (file.parentFile != null)
            QueueFileItem(file.parentFile, false)
          else null
        }
      }
    }
  }

  /**
   * A null old means the file is newly requested, and a null new means it is no longer requested.
   */
  class QueueItem(val requestedFile: File, val old: QueueFileItem?, val new: QueueFileItem?)

  companion object {
    private val logger = Logger.getInstance(VfsWatchRootHost::class.java)
    private val eventLog = StringBuilder()

    private fun collectPath(
      manager: VfsWatchRootManager,
      recursiveRoots: ArrayList<String>,
      flatRoots: ArrayList<String>,
      file: File,
      isRecursive: Boolean
    ) {
      val filter = manager.filter
      // A path rejected here never reaches the VFS, so its info keeps a null request.
      if (filter == null || filter.shouldWatch(file))
        if (isRecursive) recursiveRoots.add(file.path) else flatRoots.add(file.path)
    }

    private fun collectRequest(requests: ArrayList<LocalFileSystem.WatchRequest>, request: LocalFileSystem.WatchRequest?) {
      if (request != null) requests.add(request)
    }

    private fun processQueue(
      manager: VfsWatchRootManager,
      onRequestChanged: (LocalFileSystem.WatchRequest?) -> Unit,
      onRootChanged: (File, isRecursive: Boolean) -> Unit
    ) {
      while (manager.queue.isNotEmpty()) {
        val queueItem = manager.queue.removeFirst()
        val requestedFile = queueItem.requestedFile

        // The old root is handled before the new one. If both name the same root and this file is
        // its only requester, the entry is dropped and its request is queued for removal, then a
        // fresh entry re-adds the root.
        if (queueItem.old != null) {
          val info = manager.watchRequests[queueItem.old.file]
          if (info != null) {
            val oldIsRecursive = info.isRecursive
            info.requestedFiles.remove(requestedFile)
            // When the last requester leaves, the request is removed and the root is forgotten.
            if (info.requestedFiles.isEmpty()) {
              onRequestChanged(info.request)
              manager.watchRequests.remove(queueItem.old.file)
            } else {
              // Only a flip of recursiveness needs re-registration: the old request is removed and
              // the root is added again in its new mode.
              if (oldIsRecursive != info.isRecursive) {
                onRequestChanged(info.request)
                onRootChanged(queueItem.old.file, info.isRecursive)
              }
            }
          }
        }

        if (queueItem.new != null) {
          val info = manager.watchRequests[queueItem.new.file]

          if (info != null) {
            val prevIsRecursive = info.isRecursive
            info.requestedFiles[requestedFile] = queueItem.new.isRecursive
            if (prevIsRecursive != info.isRecursive) {
              onRequestChanged(info.request)
              onRootChanged(queueItem.new.file, info.isRecursive)
            }
          } else {
            // An unseen root gets an entry whose request is set later by replaceWatchedRoots2.
            val newInfo = WatchRequestInfo(hashMapOf(requestedFile to queueItem.new.isRecursive))
            manager.watchRequests[queueItem.new.file] = newInfo
            onRootChanged(queueItem.new.file, newInfo.isRecursive)
          }
        }
      }
    }

    // Replaces the watched roots and binds each returned request to its info by root path
    private fun replaceWatchedRoots2(
      manager: VfsWatchRootManager,
      removeRequests: ArrayList<LocalFileSystem.WatchRequest>,
      recursiveRoots: ArrayList<String>,
      flatRoots: ArrayList<String>
    ) {
      val result = manager.localFileSystem.replaceWatchedRoots(removeRequests, recursiveRoots, flatRoots)

      // Returned requests are matched back by root path, so a root rejected by the filter keeps a
      // null request and is never passed for removal.
      // A request whose root was dropped before this update has no info left, so it is removed.
      val unmatchedRequests = arrayListOf<LocalFileSystem.WatchRequest>()
      for (request in result.filterNotNull()) {
        // The lookup works because File equality compares paths, so the rebuilt File matches the
        // key only when the path strings agree.
        val requestInfo = manager.watchRequests[File(request.rootPath)]
        if (requestInfo != null) requestInfo.request = request else unmatchedRequests.add(request)
      }
      if (unmatchedRequests.isNotEmpty())
        manager.localFileSystem.removeWatchedRoots(unmatchedRequests)
    }
  }
}
