package com.jetbrains.rider.document

import com.intellij.idea.HostConsole
import com.intellij.openapi.command.CommandEvent
import com.intellij.openapi.command.CommandListener
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.backendLog
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.startOnSolution
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** From the program's start with the patch engine on: the command of a change the backend makes in several files comes as command items of its patches, which the project's FrontendCommandHandler performs. */
class BackendCommandFromStartTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `a rename in several files runs in the command the backend's patches start and finish`() {
    Registry.get("patch.engine.enabled").setValue(true)
    // the rename page is answered where the program has a UI: here, its console
    System.setProperty("idea.console.ui", "true")
    val out = ByteArrayOutputStream()
    File("example/TwoProjects").copyRecursively(sandbox.resolve("sln").toFile())
    val (launcher, project) = startOnSolution(sandbox, sandbox.resolve("sln/TwoProjects.sln"), PrintStream(out, true), unitTestMode = false)
    try {
      val commands = CopyOnWriteArrayList<String>()
      launcher.application.messageBus.connect().subscribe(CommandListener.TOPIC, object : CommandListener {
        override fun commandFinished(event: CommandEvent) { event.commandName?.let(commands::add) }
      })
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("open Lib/Greeter.cs:3:21")
      HostConsole.input = BufferedReader(StringReader("1 Welcomer\nok\n"))
      launcher.runAction("RenameElement")
      awaitTrue("the rename in both projects' files") { Files.readString(sandbox.resolve("sln/App/Program.cs")).contains("Welcomer.Greet(") }
      // the paths refreshed in the command the backend's patch started, finished by its next patch
      awaitTrue("the backend's command: $commands") { "Rename" in commands }
      awaitTrue("the finish of the command sent") { "patch sent: command finished" in backendLog() }
      awaitTrue("the open file renamed") { out.reset(); launcher.runCommand("editor"); out.toString().startsWith("namespace Lib;\n\npublic static class Welcomer\n") }
    }
    finally {
      launcher.quit()
      System.clearProperty("idea.console.ui")
      Registry.get("patch.engine.enabled").setValue(false)
    }
  }
}
