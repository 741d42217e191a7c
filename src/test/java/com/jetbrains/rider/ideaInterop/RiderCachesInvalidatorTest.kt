package com.jetbrains.rider.ideaInterop

import com.intellij.idea.HostLauncher
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The host's invalidate-caches action with the backend stand-in running, as the program starts it. */
class RiderCachesInvalidatorTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Polls condition every 50 ms and fails with the given description once 30 s have passed.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
      Thread.sleep(50)
    }
  }

  /**
   * Reads the first file ending in -out.log under system/log, or an empty string when the folder
   * holds no such file yet, so waitFor can poll it before the backend has written it.
   */
  private fun backendOut(): String =
    Files.list(sandbox.resolve("system/log")).use { s -> s.filter { it.toString().endsWith("-out.log") }.findFirst() }.map { Files.readString(it) }.orElse("")

  @Test
  fun `invalidating caches marks the running backend's caches corrupted and those of the next start`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true)).apply { start(emptyList()) }
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }

    launcher.runAction("InvalidateCaches")
    waitFor("the backend told") { backendOut().contains("caches marked corrupted") }
    assertTrue(Files.exists(sandbox.resolve("system/resharper-host/.invalidate.all")))
    launcher.quit()
  }
}
