/*
 * Starts HostLauncher with the 'update' argument in a sandbox. It checks that the launcher becomes
 * the platform's application, prints its start line first, and provides the backend launcher
 * service. It also checks that the application load listener is disabled and that no protocol
 * manager is registered.
 */
package com.jetbrains.rider

import com.intellij.idea.HostLauncher
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

class UpdateModeStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the program starts from its descriptor and 'update' starts no backend`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val out = ByteArrayOutputStream()
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(listOf("update"))

    assertSame(launcher.application, ApplicationManager.getApplication())
    // The start line must be the first thing printed.
    assertEquals("Application started: plug-in com.jetbrains.rider", out.toString().lines().first())
    assertTrue(launcher.application.service<ReSharperBackendLauncher>() is ReSharperBackendLauncher)
    assertTrue(RiderApplicationLoadListener.isDisabled)
    // No protocol manager is stored, so no backend host exists in update mode.
    assertNull(launcher.application.getUserData(ProtocolKeys.protocolManagerKey))
    launcher.quit()
  }
}
