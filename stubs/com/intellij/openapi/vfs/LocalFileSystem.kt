// Stand-in for the host platform's local file system: virtual files over the disk (java.nio), one object per
// path while it exists, so user data kept on a file stays with it; watched roots refreshed from disk (the file watcher).
package com.intellij.openapi.vfs

import com.intellij.openapi.vfs.newvfs.LocalVirtualFile
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

open class LocalFileSystem protected constructor() : VirtualFileSystem() {
  /** A folder (or file) whose changes the caller wants to hear of. */
  class WatchRequest(val rootPath: String, val isToWatchRecursively: Boolean)

  private val files = ConcurrentHashMap<Path, LocalVirtualFile>()
  private val watched = ConcurrentHashMap.newKeySet<WatchRequest>()

  override fun getProtocol() = StandardFileSystems.FILE_PROTOCOL

  /** The virtual file of an existing path, or null. */
  override fun findFileByPath(path: String): VirtualFile? = findFile(Path.of(path.replace('/', File.separatorChar)))

  override fun refreshAndFindFileByPath(path: String): VirtualFile? = findFileByPath(path)

  fun findFileByIoFile(file: File): VirtualFile? = findFile(file.toPath())

  fun refreshAndFindFileByIoFile(file: File): VirtualFile? = findFile(file.toPath())

  fun findFileByNioFile(file: Path): VirtualFile? = findFile(file)

  fun refreshAndFindFileByNioFile(file: Path): VirtualFile? = findFile(file)

  fun findFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    if (!Files.exists(normalized)) {
      files.remove(normalized)
      return null
    }
    return files.computeIfAbsent(normalized) { LocalVirtualFile(this, it) }
  }

  /** The virtual file of [path] if one was made for it already (the file system has loaded it), or null; the disk is not read. */
  fun findFileByPathIfCached(path: String): VirtualFile? = files[Path.of(path).toAbsolutePath().normalize()]

  internal fun remember(path: Path, file: LocalVirtualFile) {
    files[path.toAbsolutePath().normalize()] = file
  }

  internal fun forget(path: Path) {
    files.keys.removeIf { it.startsWith(path) }
  }

  /** What was seen last under the watched roots and the project folders loaded: each path's last-modified time, -1 for a folder. */
  private val seen = HashMap<Path, Long>()
  private var watcher: javax.swing.Timer? = null

  private fun scan(roots: Collection<WatchRequest> = watched): Map<Path, Long> = HashMap<Path, Long>().also { now ->
    for (root in roots) try {
      Files.walk(Path.of(root.rootPath), if (root.isToWatchRecursively) Int.MAX_VALUE else 1).use { s ->
        s.forEach { now[it] = if (Files.isDirectory(it)) -1 else Files.getLastModifiedTime(it).toMillis() } }
    } catch (_: java.io.IOException) {} catch (_: java.io.UncheckedIOException) {}
  }

  /** Takes the disk as seen after a change made through a virtual file, so no refresh tells it again. */
  internal fun changedThroughVfs() = synchronized(seen) { see(scan(), watched) }

  /**
   * The host's first look at a project's folder as the project opens: the files under [root] as the file system loads
   * them, so the refreshes of the roots watched there later tell what changed outside since the project was opened.
   */
  fun loadTree(root: Path) = synchronized(seen) { listOf(WatchRequest(root.toAbsolutePath().normalize().toString(), true)).let { see(scan(it), it) } }

  /** Takes [now], the disk under [roots], as seen: what was seen in a folder listed there and is gone is dropped and comes back. */
  private fun see(now: Map<Path, Long>, roots: Collection<WatchRequest>): List<Path> {
    val gone = seen.keys.filter { path -> path !in now && path.parent in now && roots.any { root ->
      Path.of(root.rootPath).let { if (root.isToWatchRecursively) path.parent.startsWith(it) else path.parent == it } } }
    seen.keys.removeIf { path -> gone.any { path.startsWith(it) } }
    seen.putAll(now)
    return gone
  }

  /**
   * Compares the watched roots with what was seen there last (at the project's open or the last refresh; a root seen for
   * the first time is only looked at) and tells the file listeners the files created, changed and deleted outside since,
   * as refresh events in a refresh session.
   */
  override fun refresh(asynchronous: Boolean) {
    val events = ArrayList<com.intellij.openapi.vfs.newvfs.events.VFileEvent>()
    // the listeners are told outside the lock, so one that waits on a thread changing files through the VFS does not block it
    val gone = synchronized(seen) { diff(events) }
    if (events.isNotEmpty()) VirtualFileManager.getInstance().run { refreshSession(asynchronous) { applyChange(events) { gone.forEach(::forget) } } }
  }

  /** Adds to [events] what changed since the last refresh and takes the disk as seen now; the paths gone come back. */
  private fun diff(events: MutableList<com.intellij.openapi.vfs.newvfs.events.VFileEvent>): List<Path> {
    val now = scan()
    for ((path, time) in now) when {
      path !in seen -> if (path.parent in seen) findFile(path.parent)?.let { events += com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent(null, it, path.fileName.toString(), time < 0, true) }
      seen[path] != time && time >= 0 -> findFile(path)?.let { events += com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent(null, it, true) }
    }
    val gone = see(now, watched)
    gone.forEach { events += com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent(null, files[it] ?: LocalVirtualFile(this, it), true) }
    return gone
  }

  fun refreshIoFiles(files: Iterable<File>) {}

  fun refreshFiles(files: Iterable<VirtualFile>) {}

  /** Looks the files up on disk again, so files created since are found. */
  fun refreshNioFiles(files: Iterable<Path>) {
    files.forEach { findFile(it) }
  }

  /** Watches [rootPath]; outside the tests the host's file watcher refreshes the watched roots every second on the UI thread. */
  fun addRootToWatch(rootPath: String, watchRecursively: Boolean): WatchRequest =
    WatchRequest(rootPath, watchRecursively).also {
      watched.add(it)
      synchronized(seen) {
        if (watcher == null && com.intellij.openapi.application.ApplicationManager.getApplication()?.isUnitTestMode == false)
          watcher = javax.swing.Timer(1000) { refresh(true) }.apply { start() }
      }
    }

  fun addRootsToWatch(rootPaths: Collection<String>, watchRecursively: Boolean): Set<WatchRequest> =
    rootPaths.map { addRootToWatch(it, watchRecursively) }.toSet()

  fun removeWatchedRoots(requests: Collection<WatchRequest>) {
    watched.removeAll(requests.toSet())
  }

  fun removeWatchedRoot(request: WatchRequest) {
    watched.remove(request)
  }

  /** Drops [watchRequestsToRemove] and adds the given roots; the new requests come back in the order of the roots. */
  fun replaceWatchedRoots(
    watchRequestsToRemove: Collection<WatchRequest>,
    recursiveRootsToAdd: Collection<String>?,
    flatRootsToAdd: Collection<String>?
  ): Set<WatchRequest> {
    removeWatchedRoots(watchRequestsToRemove)
    val added = LinkedHashSet<WatchRequest>()
    recursiveRootsToAdd?.let { added.addAll(addRootsToWatch(it, true)) }
    flatRootsToAdd?.let { added.addAll(addRootsToWatch(it, false)) }
    return added
  }

  /** The roots watched now. */
  val watchedRoots: Set<WatchRequest> get() = HashSet(watched)

  companion object {
    const val PROTOCOL = StandardFileSystems.FILE_PROTOCOL
    private val INSTANCE = LocalFileSystem()

    @JvmStatic
    fun getInstance(): LocalFileSystem = INSTANCE
  }

  /** Looks the files up on disk again (as refreshNioFiles) and, on the UI thread, refreshes the watched roots; then runs [postAction]. */
  fun refreshIoFiles(files: Iterable<File>, async: Boolean, recursive: Boolean, postAction: Runnable?) {
    refreshNioFiles(files.map { it.toPath() })
    if (java.awt.EventQueue.isDispatchThread()) refresh(async)
    postAction?.run()
  }
}
