/*
 * Exercises the file system model shared with a PlayedBackend opened on a temporary solution. The
 * first test has the backend watch src and queue the deltas it receives, then changes files
 * through the virtual file system, directly on disk, and by renaming a folder. The second calls
 * the backend's file operations synchronously and checks the disk. The third changes watch roots
 * and waits until the local watched roots match. Waits use deadlines, queues or a latch rather
 * than fixed sleeps.
 */
package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RdDelta
import com.jetbrains.rider.model.RdDeltaType
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.model.FilesToSave
import com.jetbrains.rider.model.RdDeleteRequest
import com.jetbrains.rider.model.RdFileToSave
import com.jetbrains.rider.model.RdFromTo
import com.jetbrains.rider.model.RdFsRefreshRequest
import com.jetbrains.rider.model.RdOperationResult
import com.jetbrains.rider.model.RdSyncRequest
import com.jetbrains.rd.framework.impl.RpcTimeouts
import org.junit.jupiter.api.Assertions.assertTrue
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.projectView.PlayedBackend
import com.jetbrains.rider.projectView.solution
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class VfsDeltasTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `files created, changed and deleted under a watch root of the backend go to it as deltas, other files do not, a file made outside once a refresh finds it, the sync request is marked ready`() {
    val solutionDir = Files.createDirectories(sandbox.resolve("App"))
    val sln = solutionDir.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val watched = Files.createDirectories(solutionDir.resolve("src"))
    val other = Files.createDirectories(sandbox.resolve("other"))

    // the backend watches the src folder of the solution and keeps the deltas it receives
    val deltas = LinkedBlockingQueue<RdDelta>()
    // Counted down when the front end marks the sync request ready, which the test awaits before
    // touching any file.
    val synced = CountDownLatch(1)
    PlayedBackend(sandbox, sln) { solution ->
      solution.fileSystemModel.change.advise(Lifetime.Eternal) { batch -> deltas.addAll(batch.deltas) }
      // Recursive and a directory, so every file below src falls under the watch.
      solution.fileSystemModel.watchRoots[watched.toString()] = RdWatchRootInfo(isRecursive = true, isDirectory = true)
      // The ready signal is advised before the request is set, so a ready that comes at once is
      // not missed.
      solution.fileSystemModel.syncRequest.set(RdSyncRequest(1).also { it.ready.advise(Lifetime.Eternal) { synced.countDown() } })
    }.use { played ->
      // the watch roots reach the front end's listener on the UI thread
      val deadline = System.currentTimeMillis() + 10_000
      // Polls every 10 ms for up to 10 s until LocalFileSystem lists src among its watched roots.
      while (LocalFileSystem.getInstance().watchedRoots.none { it.rootPath == watched.toString() }) {
        check(System.currentTimeMillis() < deadline) { "the watch root did not arrive" }
        Thread.sleep(10)
      }
      assertTrue(synced.await(10, TimeUnit.SECONDS), "the backend was not told the sync is ready")
      // A synchronous refresh on the event dispatch thread loads the current disk state before the
      // writes below.
      EventQueue.invokeAndWait { LocalFileSystem.getInstance().refresh(false) }

      // All four writes happen in one event-thread call; Notes.txt lies outside the watch root, so
      // it must yield no delta.
      EventQueue.invokeAndWait {
        val src = LocalFileSystem.getInstance().findFileByNioFile(watched)!!
        val created = src.createChildData(this, "Program.cs")
        created.setBinaryContent("class Program {}".toByteArray())
        LocalFileSystem.getInstance().findFileByNioFile(other)!!.createChildData(this, "Notes.txt")
        created.delete(this)
      }
      // Deltas carry forward-slash paths, so the Windows separator is replaced before comparing.
      val path = watched.resolve("Program.cs").toString().replace('\\', '/')
      // Takes exactly three deltas, waiting up to 10 s for each; a missing one comes back null and
      // fails the list comparison.
      val got = (1..3).map { deltas.poll(10, TimeUnit.SECONDS) }
      assertEquals(listOf(RdDelta(path, RdDeltaType.Created), RdDelta(path, RdDeltaType.Changed), RdDelta(path, RdDeltaType.Deleted)), got)
      // No further delta within 500 ms shows that Notes.txt was not sent.
      assertEquals(null, deltas.poll(500, TimeUnit.MILLISECONDS))
      // The file is written with java.nio, bypassing the virtual file system, so only the refresh
      // below can report it.
      val outside = Files.writeString(watched.resolve("Outside.cs"), "class Outside {}").toString().replace('\\', '/')
      EventQueue.invokeAndWait { LocalFileSystem.getInstance().refresh(false) }
      assertEquals(RdDelta(outside, RdDeltaType.Created), deltas.poll(10, TimeUnit.SECONDS))

      // a folder renamed: the old paths of its files go as deleted too
      EventQueue.invokeAndWait {
        LocalFileSystem.getInstance().findFileByNioFile(watched)!!.createChildDirectory(this, "Dir").createChildData(this, "A.cs")
      }
      // Drains the deltas for the new folder and file, stopping after a second with none, so that
      // only the rename's deltas are read next.
      generateSequence { deltas.poll(1, TimeUnit.SECONDS) }.toList()
      EventQueue.invokeAndWait { LocalFileSystem.getInstance().findFileByNioFile(watched.resolve("Dir"))!!.rename(this, "Dir2") }
      val renamed = generateSequence { deltas.poll(1, TimeUnit.SECONDS) }.toList()
      val oldFile = watched.resolve("Dir/A.cs").toString().replace('\\', '/')
      // Checked with in rather than equality, so the rename's other deltas do not affect the
      // result.
      assertTrue(RdDelta(oldFile, RdDeltaType.Deleted) in renamed, renamed.toString())
    }
  }

  @Test
  @Timeout(60)
  fun `the backend's file operations are done on disk, one whose folder is missing fails, a path it refreshes is loaded`() {
    val solutionDir = Files.createDirectories(sandbox.resolve("App"))
    val sln = solutionDir.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    PlayedBackend(sandbox, sln) { }.use { played ->
      val fs = played.solution.fileSystemModel
      val timeouts = RpcTimeouts.longRunning
      val src = solutionDir.resolve("src")
      val a = src.resolve("A.cs")
      // Each call runs on the front end and returns a result whose success flag is checked. In
      // order, src is made, A.cs is made in it and filled, copied to B.cs, moved to the solution
      // folder, and B.cs is deleted.
      assertTrue(fs.createDirectory.sync(src.toString(), timeouts).success)
      assertTrue(fs.createFile.sync(a.toString(), timeouts).success)
      assertTrue(fs.refreshFiles.sync(FilesToSave(listOf(RdFileToSave(a.toString(), "class A {}"))), timeouts))
      assertTrue(fs.copy.sync(RdFromTo(a.toString(), src.resolve("B.cs").toString(), false), timeouts).success)
      assertTrue(fs.move.sync(RdFromTo(a.toString(), solutionDir.resolve("A.cs").toString(), false), timeouts).success)
      assertTrue(fs.delete.sync(RdDeleteRequest(src.resolve("B.cs").toString(), true), timeouts).success)

      assertEquals("class A {}", Files.readString(solutionDir.resolve("A.cs")))
      assertEquals(emptyList<Path>(), Files.list(src).use { it.toList() })
      val failed = fs.createFile.sync(solutionDir.resolve("no/such/C.cs").toString(), timeouts)
      // The missing no/such folders make createFile fail with this message instead of creating
      // them.
      assertEquals(RdOperationResult(false, "Cannot get parent virtual file"), failed)
      // a file the backend wrote itself is in the virtual file system once the backend asks for a refresh of its path
      val written = Files.writeString(solutionDir.resolve("W.cs"), "class W {}").toString()
      fs.refreshPaths.sync(RdFsRefreshRequest(listOf(written), false), timeouts)
      // findFileByPathIfCached does not read the disk, so a non-null result shows that
      // refreshPaths loaded W.cs.
      assertTrue(LocalFileSystem.getInstance().findFileByPathIfCached(written) != null)
    }
  }
  @Test
  @Timeout(60)
  fun `watch roots of the backend become watch requests on each sync, a file's through its folder, a folder recursive while any of its roots is`() {
    val solutionDir = Files.createDirectories(sandbox.resolve("App"))
    val sln = solutionDir.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val lib = Files.createDirectories(solutionDir.resolve("lib"))
    val libFile = Files.writeString(lib.resolve("Lib.props"), "<Project/>")
    val src = Files.createDirectories(solutionDir.resolve("src"))
    PlayedBackend(sandbox, sln) { }.use { played ->
      val roots = played.solution.fileSystemModel.watchRoots
      var syncs = 0
      // Applies change on the backend's side and sets a newly numbered sync request. It then polls
      // until the watched roots under the sandbox, as path and recursive-flag pairs, equal
      // expected.
      fun syncAndAwait(vararg expected: Pair<Path, Boolean>, change: () -> Unit) {
        played.onBackend { change(); played.solution.fileSystemModel.syncRequest.set(RdSyncRequest(++syncs)) }
        val want = expected.map { it.first.toString() to it.second }.toSet()
        fun watched() = LocalFileSystem.getInstance().watchedRoots.filter { it.rootPath.startsWith(sandbox.toString()) }.map { it.rootPath to it.isToWatchRecursively }.toSet()
        val deadline = System.currentTimeMillis() + 10_000
        while (watched() != want) {
          check(System.currentTimeMillis() < deadline) { "watched ${watched()}, expected $want" }
          Thread.sleep(10)
        }
      }
      // The file root Lib.props is watched through its folder lib, non-recursively even though its
      // info says recursive; src stays recursive.
      syncAndAwait(lib to false, src to true) {
        roots[libFile.toString()] = RdWatchRootInfo(isRecursive = true, isDirectory = false)
        roots[src.toString()] = RdWatchRootInfo(isRecursive = true, isDirectory = true)
      }
      syncAndAwait(lib to true, src to true) { roots[lib.toString()] = RdWatchRootInfo(isRecursive = true, isDirectory = true) }
      // With lib and src removed, only the file root is left, so lib is watched non-recursively
      // again.
      syncAndAwait(lib to false) { roots.remove(lib.toString()); roots.remove(src.toString()) }
      syncAndAwait { roots.remove(libFile.toString()) }
    }
  }
}
