/*
 * Creates a project with its registered parts in a headless host and takes the project's frontend
 * markup suppressor. It then opens suppressions of the ADDITION, DELETION and FULL kinds, each
 * under its own lifetime, and ends them in turn. Zombie reaping must be held back exactly while a
 * DELETION or a FULL suppression is active; an ADDITION suppression alone holds nothing. The
 * launcher is quit in a finally block.
 */
package com.jetbrains.rider.daemon

import com.intellij.idea.HostLauncher
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.daemon.FrontendMarkupSuppressor
import com.jetbrains.rdclient.daemon.MarkupSuppressionKind
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

class RdClientMarkupSuppressorTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the project's markup suppressor holds back zombie reaping while deletions or all markup are suppressed`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      // The project is disposed together with the application, and its parts are registered so the
      // suppressor service resolves.
      val project = ProjectImpl(sandbox.resolve("A.sln")).also { Disposer.register(launcher.application, it); launcher.descriptor.registerProjectParts(it) }
      val suppressor = FrontendMarkupSuppressor.getInstance(project)
      // Three independent lifetimes, so each suppression can be ended separately.
      val (addition, deletion, full) = List(3) { LifetimeDefinition() }
      suppressor.suppress(addition, MarkupSuppressionKind.ADDITION)
      // Only ADDITION is active, so reaping is not held back.
      assertFalse(RdClientZombieReapingSuppressor.isReapingSuppressed)
      suppressor.suppress(deletion, MarkupSuppressionKind.DELETION)
      suppressor.suppress(full, MarkupSuppressionKind.FULL)
      deletion.terminate()
      // DELETION has ended but FULL is still active, so reaping stays held back.
      assertTrue(RdClientZombieReapingSuppressor.isReapingSuppressed)
      // FULL also counts as suppressing deletions, so this holds after the DELETION lifetime has
      // ended.
      assertTrue(suppressor.isSuppressed(MarkupSuppressionKind.DELETION))
      full.terminate()
      // Only ADDITION is left, so the hold is released.
      assertFalse(RdClientZombieReapingSuppressor.isReapingSuppressed)
      // Ended last, so the suppressor ends the test with nothing active.
      addition.terminate()
    }
    finally {
      launcher.quit()
    }
  }
}
