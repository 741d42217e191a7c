package com.jetbrains.rider.utils

import com.intellij.idea.HostConsole
import com.intellij.openapi.ide.CopyPasteManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnOneProjectSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.datatransfer.DataFlavor
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** The backend's clipboard and reveal-file requests, from the program's start: in answer to Copy Reference and Navigate To. */
class ServicesUtilsHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `Navigate To reveals the file chosen, the first time, and Copy Reference puts the type's full name on the clipboard, at a member or in its body the member's`() {
    val shown = ByteArrayOutputStream()
    HostConsole.output = PrintStream(shown, true)
    val launcher = startOnOneProjectSolution(sandbox, mapOf("App/Greeter.cs" to "namespace Demo;\n\npublic class Greeter\n{\n    public string Greet() => \"hi\";\n}\n",
      "App/Bollard.cs" to "namespace Harbor.Mooring;\n\nclass Bollard\n{\n    class Rope { int Length; }\n    void Check()\n    {\n        Check();\n    }\n}\n"), PrintStream(shown, true)).first
    try {
      launcher.runCommand("open App/Greeter.cs:3:15")
      // the session's first Navigate To: the locate action's name the front end gave at start is there
      launcher.runCommand("action ReSharperNavigateTo")
      awaitTrue("the backend's popup") { shown.toString().contains("1. Reveal in File Manager: Greeter.cs") }
      launcher.runCommand("popup choose 1")
      awaitTrue("the file revealed") { shown.toString().contains("Open file: ${sandbox.resolve("sln/App/Greeter.cs")}") }
      launcher.runCommand("action CopyReference")
      awaitTrue("the reference on the clipboard") { CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor) == "Demo.Greeter" }
      // on a member, the member's: its type's name, then its own
      launcher.runCommand("open App/Greeter.cs:5:20")
      launcher.runCommand("action CopyReference")
      awaitTrue("the member's reference on the clipboard") { CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor) == "Demo.Greeter.Greet" }
      // a member after a nested type is its outer type's, at its name and in its body; the nested type's member is named by both types
      for ((place, reference) in listOf("6:10" to "Harbor.Mooring.Bollard.Check", "5:22" to "Harbor.Mooring.Bollard.Rope.Length", "8:9" to "Harbor.Mooring.Bollard.Check")) {
        launcher.runCommand("open App/Bollard.cs:$place")
        launcher.runCommand("action CopyReference")
        awaitTrue("the reference at $place") { CopyPasteManager.getInstance().contents?.getTransferData(DataFlavor.stringFlavor) == reference }
      }
    }
    finally {
      HostConsole.output = System.out
      launcher.quit()
    }
  }
}
