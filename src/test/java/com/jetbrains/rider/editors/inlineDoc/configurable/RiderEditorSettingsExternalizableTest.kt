/*
 * Starts the headless host twice on one temp config folder. A setting flipped in the first run is
 * written to options/editor.xml when that run quits, and is read back as true in the second run.
 */
package com.jetbrains.rider.editors.inlineDoc.configurable

import com.intellij.idea.HostLauncher
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class RiderEditorSettingsExternalizableTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Starts a host in unit-test mode with the update argument, sending its output to a discarded
   * buffer.
   */
  private fun start() = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }

  @Test
  fun `the rendered doc comments setting is kept in editor xml across starts`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val first = start()
    // A fresh config has the setting off, so finding it true later can only come from the saved
    // file.
    assertFalse(RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors)
    RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors = true
    first.quit()
    // The file is checked after quit, since that is when the first run has written its settings.
    assertTrue(Files.readString(sandbox.resolve("config/options/editor.xml")).contains("RiderEditorSettings"))

    val second = start()
    assertTrue(RiderEditorSettingsExternalizable.getInstance().calculateRenderedDocCommentsInNormalEditors)
    second.quit()
  }
}
