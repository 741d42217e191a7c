package com.jetbrains.rider

import com.intellij.idea.HostConsole
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** The start applies the user's VM options file, so what the runtime actions and the GC dialog wrote before a restart takes effect (a JVM of its own). */
class VmOptionsStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the options file's properties apply at the start, to the server GC switch and to the backend's GC settings`() {
    Files.createDirectories(sandbox.resolve("config"))
    Files.write(sandbox.resolve("config/frontend.vmoptions"), listOf("-Xmx2g", "-Drider.backend.gcserver=false", "-Drider.backend.DOTNET_GCHeapCount=4"))
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    // "2" cancels the switch's restart dialog
    HostConsole.input = BufferedReader(StringReader("2\n"))
    val (launcher, _) = startOnOneProjectSolution(sandbox, emptyMap(), PrintStream(out, true))
    try {
      launcher.runCommand("action SwitchGCServerAction")
      launcher.runCommand("action CollectTroubleshootingInformation")
    }
    finally {
      launcher.quit()
    }
    val text = out.toString()
    assertTrue(text.contains("Action SwitchGCServerAction: 'Enable server GC on backend' enabled=true"), text)
    assertTrue(text.contains("GC settings: DOTNET_GCHeapCount=4\n"), text)
    // the backend's install has the version file its ReadyToRun copies are matched against
    val log = Files.readString(sandbox.resolve("log/idea.log"))
    assertFalse(log.contains("Failed to get ni file"), log)
  }
}
