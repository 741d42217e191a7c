/*
 * Starts the program with a real backend, as at launch, and opens an empty solution. It then
 * checks the status bar widget that shows the backend's memory, and that clicking the widget leads
 * to a gen 2 collection, seen as a higher count in the tooltip. Finally it checks that the special
 * paths action prints the project store and the backend's log folder. All waiting goes through one
 * polling helper that fails with the captured output.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar
import com.intellij.openapi.wm.impl.status.TextPanel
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

/** The status bar's backend memory indicator and the special paths, with a backend started as at the program's start. */
class BackendMemoryIndicatorTest {
  @TempDir
  lateinit var sandbox: Path
  private val out = ByteArrayOutputStream()

  /**
   * Polls every 50 ms for up to 60 seconds and fails with the captured output if the condition is
   * still false.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 60_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; output: $out" }
      Thread.sleep(50)
    }
  }

  /**
   * Reads the number after "GC(2)" in the tooltip; -1 means there is no tooltip or no such line
   * yet.
   */
  private fun gen2Collections(panel: TextPanel): Int =
    Regex("GC\\(2\\)\\s*: (\\d+)").find(panel.toolTipText ?: "")?.groupValues?.get(1)?.toInt() ?: -1

  @Test
  fun `the indicator shows the backend's memory, a click has it collect, and the special paths name the backend's`() {
    // The home path points at stub files under the working directory.
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(out, true))
    launcher.start(emptyList())
    // Exactly one protocol host is expected, and its shell model shows when the backend is ready.
    val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
    waitFor("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
    val solution = Files.createDirectories(sandbox.resolve("Solution")).resolve("Solution.sln")
    // A solution file with only its header line, enough for the project to open.
    Files.writeString(solution, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val project = launcher.openProject(solution)

    val widget = StatusBar.getInstance(project).getWidget(BackendMemoryIndicatorWidget.WIDGET_ID) as CustomStatusBarWidget
    val panel = widget.component as TextPanel
    waitFor("the first reading") { panel.text != null }
    // The first reading has the form of used and total megabytes, for example "120M in 512M".
    assertTrue(panel.text!!.matches(Regex("\\d+M in \\d+M")), panel.text)
    waitFor("the collections in the tooltip") { gen2Collections(panel) >= 0 }
    // Taken before the click, so the next check needs a strictly larger count.
    val before = gen2Collections(panel)

    launcher.runCommand("statusbar click ${BackendMemoryIndicatorWidget.WIDGET_ID}")
    waitFor("a reading after the collection") { gen2Collections(panel) > before }

    launcher.runAction("ShowSpecialPaths")
    // The project's store path is the .idea folder beside the solution.
    assertTrue(out.toString().contains("PROJECT StorePath: ${sandbox.resolve("Solution/.idea")}\n"), out.toString())
    assertTrue(out.toString().contains("BACKEND log folder: ${sandbox.resolve("log")}\n") && out.toString().contains("LOG CONF backend: "), out.toString())
    launcher.quit()
  }
}
