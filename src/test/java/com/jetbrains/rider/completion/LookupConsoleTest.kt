package com.jetbrains.rider.completion

import com.intellij.idea.HostConsole
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.startOnSolution
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** Completion from the program's start: the launcher's `popup` command works the lookup shown (its items presented by the backend), the item selected is told to the backend and the item chosen goes in. */
class LookupConsoleTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `popup lists the lookup's items as the backend presents them, popup select tells the backend the item and popup choose puts the item in place of the prefix`() {
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    File("example/TwoProjects").copyRecursively(sandbox.resolve("sln").toFile())
    val (launcher, project) = startOnSolution(sandbox, sandbox.resolve("sln/TwoProjects.sln"), PrintStream(out, true), unitTestMode = false)
    try {
      // the caret after Greet of Greeter.Greet
      launcher.runCommand("open App/Program.cs:3:32")
      launcher.runCommand("action CodeCompletion")
      assertTrue(out.toString().contains("[lookup] Greeter\n"), out.toString())
      // listed with the presentation the backend sends for the shown items (where the word first stands)
      awaitTrue("the backend's presentation") { launcher.runCommand("popup"); out.toString().contains("1. Greeter  line 3 *\n") }
      // the item selected is told to the backend (for its quick doc)
      launcher.runCommand("popup select 1")
      val backendOut = { sandbox.resolve("log").toFile().listFiles()!!.filter { it.name.endsWith("-out.log") }.joinToString { it.readText() } }
      awaitTrue("the selection on the backend") { backendOut().contains("completion item 'Greeter' selected") }
      launcher.runCommand("popup choose 1")
      val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
      awaitTrue("the item put in") { document.text.contains("Console.WriteLine(Greeter.Greeter(\"world\"));") }
    }
    finally {
      launcher.quit()
    }
  }
}
