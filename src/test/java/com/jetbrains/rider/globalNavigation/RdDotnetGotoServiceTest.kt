package com.jetbrains.rider.globalNavigation

import com.intellij.idea.HostLauncher
import com.intellij.ide.util.gotoByName.GotoPopups
import com.jetbrains.rd.ide.model.gotoModel
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.ProtocolKeys
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

/** Go to class in the program started with the backend stand-in, which finds the names in the solution's files. */
class RdDotnetGotoServiceTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `go to class lists the backend's types matching the pattern, and closing the popup removes its search popup`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val root = sandbox.resolve("sln").toFile()
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "App/Program.cs").writeText("namespace App {\n  class Program { }\n  class ProgressReporter { }\n  class Logger { int calls; static int Tally(int a) => a; T Echo<T>(T value) => value; class Entry { }\n" +
                                           "    int[] Sizes() => null; string? Label() => null; Dictionary<string, List<int>> Index() => null; TOut Get<TOut>(int i) where TOut : Entry => default; void Tie(int turns = 2) { } }\n" +
                                           "  interface ICounter { int Tally(); int Total { get; } }\n  enum Level { Low, High }\n}\n")

    val out = ByteArrayOutputStream()
    val launcher = HostLauncher(PrintStream(out, true), unitTestMode = true)
    try {
      launcher.start(emptyList())
      val host = launcher.application.getUserData(ProtocolKeys.protocolManagerKey)!!.protocolHosts.single()
      val deadline = System.currentTimeMillis() + 30_000
      while (host.session.protocol.rdShellModel.initialized.valueOrNull != true) {
        check(System.currentTimeMillis() < deadline) { "the backend did not come up; output: $out" }
        Thread.sleep(50)
      }
      val project = launcher.openProject(root.toPath().resolve("App.sln"))

      val items = GotoPopups.find(project, "class", "prog")
      assertEquals(listOf("App.Program (App/Program.cs)", "App.ProgressReporter (App/Program.cs)"), items.map(GotoPopups::describe), out.toString())
      assertTrue(project.solution.gotoModel.searchPopups.isEmpty())
      // a method with an expression body is a symbol too, and an interface's member without one; each named by its type
      assertEquals(listOf("Logger.Tally() (App/Program.cs)", "ICounter.Tally() (App/Program.cs)"), GotoPopups.find(project, "symbol", "tally").map(GotoPopups::describe))
      // a file's declarations, asked of the backend under its project (the launcher's goto members), once the project model has the file:
      // its types (a nested one named by its outer type), then their methods (a generic one too, and those returning an array, a nullable or a generic in a generic, or with a where clause), then their fields and properties (a parameter with a default value none), then enums' members
      awaitTrue("the file's declarations") { out.reset(); launcher.runCommand("goto members App/Program.cs"); "Nothing found" !in out.toString() }
      assertEquals(listOf("App.Program (App/Program.cs)", "App.ProgressReporter (App/Program.cs)", "App.Logger (App/Program.cs)", "App.Logger.Entry (App/Program.cs)",
                          "App.ICounter (App/Program.cs)", "App.Level (App/Program.cs)", "Logger.Tally() (App/Program.cs)", "Logger.Echo() (App/Program.cs)",
                          "Logger.Sizes() (App/Program.cs)", "Logger.Label() (App/Program.cs)", "Logger.Index() (App/Program.cs)", "Logger.Get() (App/Program.cs)", "Logger.Tie() (App/Program.cs)", "ICounter.Tally() (App/Program.cs)", "Logger.calls (App/Program.cs)", "ICounter.Total (App/Program.cs)", "Level.Low (App/Program.cs)", "Level.High (App/Program.cs)"),
                   out.toString().lines().filter { it.isNotBlank() }, out.toString())
      // a file made in the program since the load, its type typed in and not saved: go to class finds it, goto members lists its method
      awaitTrue("ready for typing") { project.solution.solutionLifecycle.isReadyForTyping.valueOrNull == true }
      launcher.runCommand("file new App/Cherry.cs")
      launcher.runCommand("open App/Cherry.cs")
      launcher.runCommand("type class Cherry { int Pit() => 1; }")
      awaitTrue("the typed type found") { GotoPopups.find(project, "class", "cherry").map(GotoPopups::describe) == listOf("Cherry (App/Cherry.cs)") }
      out.reset(); launcher.runCommand("goto members App/Cherry.cs")
      assertEquals(listOf("Cherry (App/Cherry.cs)", "Cherry.Pit() (App/Cherry.cs)"), out.toString().lines().filter { it.isNotBlank() }, out.toString())
    }
    finally {
      launcher.quit()
    }
  }
}
