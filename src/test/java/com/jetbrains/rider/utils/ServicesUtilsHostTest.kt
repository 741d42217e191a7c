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
  fun `Navigate To reveals the file chosen, the first time, and Copy Reference puts the type's full name on the clipboard, at a member the member's`() {
    val shown = ByteArrayOutputStream()
    HostConsole.output = PrintStream(shown, true)
    val launcher = startOnOneProjectSolution(sandbox, mapOf("App/Greeter.cs" to "namespace Demo;\n\npublic class Greeter\n{\n    public string Greet() => \"hi\";\n}\n"), PrintStream(shown, true)).first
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
    }
    finally {
      HostConsole.output = System.out
      launcher.quit()
    }
  }
}
