package com.jetbrains.rider.completion.patchEngine

import com.intellij.idea.HostConsole
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnSolution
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
    // the summary is shown only where the program has a UI: here, its console
    System.setProperty("idea.console.ui", "true")
    Registry.get("patch.engine.enabled").setValue(true)
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    File("example/TwoProjects").copyRecursively(sandbox.resolve("sln").toFile())
    try {
      val (launcher, _) = startOnSolution(sandbox, sandbox.resolve("sln/TwoProjects.sln"), PrintStream(out, true), unitTestMode = false)
      try {
        launcher.runCommand("open App/Program.cs:3:1")
        launcher.runCommand("action CodeCompletion")
        assertTrue(out.toString().contains("[lookup] using, Lib, Console, WriteLine, Greeter, Greet, world, namespace, public, static, class, string, name, Hello\n"),
                   out.toString())
        awaitTrue("the summary of the selected item: $out") { out.toString().contains("[summary info] using Lib;\n") }
      }
      finally {
        launcher.quit()
      }
    }
    finally {
      System.clearProperty("idea.console.ui")
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
