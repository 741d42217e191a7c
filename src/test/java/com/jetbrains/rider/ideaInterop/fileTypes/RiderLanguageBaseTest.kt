/*
 * Starts the host program in unit-test mode and creates an anonymous RiderLanguageBase subclass
 * named RiderDemo with the backend ids DEMO and DEMO_EXT. It then checks that
 * ProtocolLanguageManager maps both ids to RiderDemo.
 */
package com.jetbrains.rider.ideaInterop.fileTypes

import com.intellij.idea.HostLauncher
import com.jetbrains.rd.lang.ProtocolLanguageManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** A language made on the deprecated base is the front end's language of each backend language id it names. */
@Suppress("DEPRECATION")
class RiderLanguageBaseTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `each backend id of the language maps to it`() {
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      // Constructing the object is the only step before the lookup below; nothing else in the test
      // registers the language.
      object : RiderLanguageBase("RiderDemo", "DEMO", "DEMO_EXT") {}
      val manager = ProtocolLanguageManager.getInstance()!!
      assertEquals(listOf("RiderDemo", "RiderDemo"), listOf("DEMO", "DEMO_EXT").map { manager.getFrontendLanguageId(it) })
    }
    finally {
      launcher.quit()
    }
  }
}
