/*
 * Writes a solution with one C# project and a source file under the temp dir. It starts the host
 * with the backend-disable property cleared and opens the solution. On the EDT it waits for the
 * project model with a 30 s tracker, collecting the progress messages. The test expects the last
 * message to say the model is ready and exactly one workspace project named App. It then expects
 * the backend wait to end on a completed sync message.
 */
package com.jetbrains.rider.services

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.application.EDT
import com.jetbrains.rd.platform.util.TimeoutTracker
import com.jetbrains.rider.projectView.workspace.findProjectsByName
import com.intellij.platform.backend.workspace.WorkspaceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** The program started with the backend stand-in launched by its own code, waited on until its project model is ready. */
class RiderProjectModelWaiterTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(90)
  fun `after the start the wait for the project model ends with the backend's projects in the workspace model, the wait for the backend once it answers`() {
    System.setProperty("idea.home.path", Path.of("stubs/home").toAbsolutePath().toString())
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    // Another test in this suite sets this property and never clears it, so this run does not
    // inherit that setting.
    System.clearProperty("rider.disable.resharper.backend")
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val solution = Files.createDirectories(sandbox.resolve("Solution")).resolve("Solution.sln")
    // The solution lists one project named App at App\App.csproj. The files written below give
    // that project its file and a source file.
    Files.writeString(solution, "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.createDirectories(solution.resolveSibling("App"))
    Files.writeString(solution.resolveSibling("App/App.csproj"), "<Project Sdk=\"Microsoft.NET.Sdk\"/>")
    Files.writeString(solution.resolveSibling("App/Program.cs"), "class Program {}")

    val launcher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }
    try {
      val project = launcher.openProject(solution)
      val log = mutableListOf<String>()
      // The waiter runs on the EDT dispatcher. runBlocking holds the test thread until the wait
      // ends or the 30 s tracker runs out.
      runBlocking(Dispatchers.EDT) {
        RiderProjectModelWaiter.waitForProjectModelReadySuspending(project, TimeoutTracker(Duration.ofSeconds(30))) { log.add(it) }
      }
      // The whole log is the failure message, so the steps the waiter reported are visible.
      assert(log.last().startsWith("Project model ready")) { log.toString() }
      assertEquals(1, WorkspaceModel.getInstance(project).findProjectsByName("App").size)
      // Runs after the project model wait, so by then the backend is already answering.
      runBlocking { RiderBackendWaiter.waitBackendSuspending(project) { log.add(it) } }
      assertEquals("WaitBackend: syncImpulse completed", log.last())
    }
    finally {
      launcher.quit()
    }
  }
}
