package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.VMOptions
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** The backend's GC settings: read from the user's options file, overrides toggled in the dialog, written back on Save and Restart. */
class RiderConfigureBackendGcDialogTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the dialog shows the overrides in the options file, and saves the ones toggled before asking to restart`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val options = VMOptions.getUserOptionsFile()!!
    Files.createDirectories(options.parent)
    Files.write(options, listOf("-Xmx2048m", "-Drider.backend.DOTNET_gcServer=1", "-Drider.backend.DOTNET_GCHeapCount=8"))
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    launcher.start(listOf("update"))

    // the table is control 1: the heap count override is dropped (row 2), background GC's is added (row 1)
    HostConsole.input = BufferedReader(StringReader("1 2 0 false\n1 1 0 true\nok\n"))
    launcher.runCommand("action RiderConfigureBackendGcAction")

    val text = out.toString()
    assertTrue(text.contains("0: true | Workstation/Server mode | Server"), text)
    assertTrue(text.contains("2: true | Heap count | 8") && text.contains("\n2) \"") && !text.contains("<>"), text)
    assertEquals(listOf("-Xmx2048m", "-Drider.backend.DOTNET_gcServer=1", "-Drider.backend.DOTNET_gcConcurrent=0"), Files.readAllLines(options))
    javax.swing.SwingUtilities.invokeAndWait {}
    assertTrue(launcher.application.restartRequested)
  }

  @Test
  fun `the value column takes a typed value through its spinner and combo box, the spinner's bounds kept`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    val options = VMOptions.getUserOptionsFile()!!
    Files.createDirectories(options.parent)
    Files.write(options, listOf("-Drider.backend.DOTNET_gcServer=1", "-Drider.backend.DOTNET_GCHeapCount=8", "-Drider.backend.DOTNET_GCHeapHardLimit=20000000"))
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    launcher.start(listOf("update"))

    // heap count (row 2) 20, then 100, over its maximum of 64; Workstation/Server mode (row 0) the item Workstation
    HostConsole.input = BufferedReader(StringReader("1 2 2 20\n1 2 2 100\n1 0 2 Workstation\nok\n"))
    launcher.runCommand("action RiderConfigureBackendGcAction")

    val text = out.toString()
    // the cells as their spinners show them: the count typed, the stored hex limit in megabytes
    assertTrue(text.contains("2: true | Heap count | 20") && text.contains("| Heap limit | 512 MB") && text.contains("100 is not a value of cell 2 2"), text)
    assertEquals(listOf("-Drider.backend.DOTNET_gcServer=0", "-Drider.backend.DOTNET_GCHeapCount=14", "-Drider.backend.DOTNET_GCHeapHardLimit=20000000"), Files.readAllLines(options))
  }
}
