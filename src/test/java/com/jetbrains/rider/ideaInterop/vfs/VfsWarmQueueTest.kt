/*
 * Starts the host program with the backend enabled and opens a temporary solution. It checks that
 * the virtual file system picks up a file three folders down in the solution folder but not one in
 * a sibling folder. The deep file is first shown to be absent from the cache, so the later hit
 * comes from opening the solution. The check polls every 20 ms for up to 30 s.
 */
package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.idea.HostLauncher
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class VfsWarmQueueTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `opening a solution loads its whole folder into the virtual file system, and nothing outside it`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    // Cleared so that a value left in the JVM's properties cannot disable the backend for this
    // run.
    System.clearProperty("rider.disable.resharper.backend")
    val solutionDir = Files.createDirectories(sandbox.resolve("App"))
    val sln = solutionDir.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val deep = Files.createDirectories(solutionDir.resolve("src/Core/Model")).resolve("Order.cs")
    Files.writeString(deep, "class Order {}")
    val outside = Files.createDirectories(sandbox.resolve("other")).resolve("Notes.txt")
    Files.writeString(outside, "notes")
    val fs = LocalFileSystem.getInstance()
    // findFileByPathIfCached does not read the disk, so null here shows the file is not yet
    // loaded.
    assertNull(fs.findFileByPathIfCached(deep.toString()))

    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true))
    launcher.start(emptyList())
    try {
      // the launcher runs the start-up activities, among them the warm queue's
      launcher.openProject(sln)
      val deadline = System.currentTimeMillis() + 30_000
      while (fs.findFileByPathIfCached(deep.toString()) == null) {
        check(System.currentTimeMillis() < deadline) { "the solution folder was not warmed" }
        Thread.sleep(20)
      }
      // Notes.txt sits in sandbox/other, beside the solution folder rather than inside it, so it
      // must stay unloaded.
      assertNull(fs.findFileByPathIfCached(outside.toString()))
    }
    finally {
      launcher.quit()
    }
  }
}
