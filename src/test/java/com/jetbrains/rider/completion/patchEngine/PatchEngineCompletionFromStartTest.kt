package com.jetbrains.rider.completion.patchEngine

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.ProtocolKeys
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** Patch-engine completion from the program's start: the lookup gets the backend's light items (the file's words), then its full ones (the other files'), and the selected item's summary from the backend once the lookup has shown a while. */
class PatchEngineCompletionFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `with the patch engine on, CodeCompletion shows the backend's light items, then its full ones, and the selected item's summary`() {
    listOf("home" to Path.of("stubs/home").toAbsolutePath(), "config" to sandbox.resolve("config"), "system" to sandbox.resolve("system"),
           "log" to sandbox.resolve("log")).forEach { (k, v) -> System.setProperty("idea.$k.path", v.toString()) }
    // the summary is shown only where the program has a UI: here, its console
    System.setProperty("idea.console.ui", "true")
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    File("example/TwoProjects").copyRecursively(sandbox.resolve("sln").toFile())
    val launcher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }
    Registry.get("patch.engine.enabled").setValue(true)
    try {
      val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
      awaitTrue("the backend's models") { host.session.protocol.rdShellModel.initialized.valueOrNull == true }
      launcher.openProject(sandbox.resolve("sln/TwoProjects.sln"))
      launcher.runCommand("open App/Program.cs:3:1")
      launcher.runCommand("action CodeCompletion")
      assertTrue(out.toString().contains("[lookup] using, Lib, Console, WriteLine, Greeter, Greet, world, namespace, public, static, class, string, name, Hello\n"),
                 out.toString())
      awaitTrue("the summary of the selected item: $out") { out.toString().contains("[summary info] using Lib;\n") }
    }
    finally {
      System.clearProperty("idea.console.ui")
      Registry.get("patch.engine.enabled").setValue(false)
      launcher.quit()
    }
  }
}
