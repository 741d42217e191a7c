/*
 * Runs the backend against a protocol that plays the front end over a loopback socket. frontEnd
 * opens a listening SocketWire on a single scheduler thread and returns its port. The first test
 * starts Backend in-process on that port, waits for its initialized flag, publishes a solution and
 * reads what the backend parsed. The second starts the launcher as a separate process. Both end by
 * setting shutdownRequest and expecting exit code 0, and every wire and scheduler hangs off one
 * lifetime that close terminates after each test.
 */
package com.jetbrains.rd.backend

import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rider.model.SyncImpulseArgs
import com.jetbrains.rider.model.rdShellModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit

class BackendTest {
  private val lifetime = LifetimeDefinition()

  @AfterEach
  fun close() = lifetime.terminate()

  /** The front end's side: it listens on a loopback port and binds the root models, as the front end's protocol manager does. */
  private fun frontEnd(): Pair<Protocol, Int> {
    val scheduler = SingleThreadScheduler(lifetime, "front")
    // The null port lets the server take a free one; wire.port is read afterwards to tell the
    // backend where to connect.
    val wire = SocketWire.Server(lifetime, scheduler, null, "FrontendToBackend")
    return Protocol("front", Serializers(), Identities(IdKind.Client), scheduler, wire, lifetime) to wire.port
  }

  @Test
  fun `the backend loads the solution the front end puts, from its sln file, and ends when asked to shut down`(@TempDir dir: Path) {
    val root = dir.toFile()
    // Three projects are listed, but only App and Lib, whose paths end in .csproj, are expected
    // back, so the Docs entry is not loaded as a project.
    File(root, "App.sln").writeText("""
      Microsoft Visual Studio Solution File, Format Version 12.00
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
      Project("{2150E333-8FDC-42A3-9474-1A3956D46DE8}") = "Docs", "Docs", "{22222222-2222-2222-2222-222222222222}"
      EndProject
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Lib", "src\Lib\Lib.csproj", "{33333333-3333-3333-3333-333333333333}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "App/Program.cs").writeText("class Program {}")
    // A file under obj is written so the expected file list shows that such files are skipped.
    File(root, "App/obj/App.AssemblyInfo.cs").apply { parentFile.mkdirs() }.writeText("// generated")
    File(root, "src/Lib/Lib.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "src/Lib/Util/Strings.cs").apply { parentFile.mkdirs() }.writeText("class Strings {}")

    val (front, port) = frontEnd()
    val backend = Backend(port)
    backend.start()
    // the front end opens its solution once the backend says it is up, as the shell host waits for it
    val up = java.util.concurrent.CountDownLatch(1)
    // Only a true value releases the latch.
    front.rdShellModel.initialized.advise(lifetime) { if (it) up.countDown() }
    assertTrue(up.await(10, TimeUnit.SECONDS), "the backend comes up")
    val description = RdExistingSolution(root.path).apply { solutionFileName.set("App.sln") }
    // Key 1 is the one read back from openSolutions below.
    front.solutionModel.solutions[1] = Solution(null, RdOpenSolution(description))
    // The blocking sync returns only after the backend answers, and the test relies on the
    // solution being in openSolutions by then.
    front.rdShellModel.syncImpulse.sync(SyncImpulseArgs(false))

    val solution = backend.openSolutions.getValue(1)
    // Files are listed relative to each project's folder, so Lib's file appears as Util/Strings.cs
    // and obj/App.AssemblyInfo.cs is absent.
    assertEquals(listOf("App" to listOf("Program.cs"), "Lib" to listOf("Util/Strings.cs")), solution.projects.map { it.name to it.files })

    front.rdShellModel.shutdownRequest.set(true)
    // ended completes with the exit code; the 10 second limit keeps a hanging shutdown from
    // stalling the suite.
    assertEquals(0, backend.ended.get(10, TimeUnit.SECONDS))
  }

  @Test
  fun `the launcher where the front end looks for the backend starts it, and it exits with 0 on shutdown`() {
    val (front, port) = frontEnd()
    // The path is relative to the working directory the tests run in.
    val launcher = File("stubs/home/lib/ReSharperHost/linux-x64/Rider.Backend")
    val process = ProcessBuilder(launcher.absolutePath, "--runtimeconfig", "unused.json", "--Port=$port", "--UnitTests")
      .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    try {
      // Waiting up to 30 seconds for this answer gives the process time to start and connect
      // before shutdown is requested.
      front.rdShellModel.syncImpulse.sync(SyncImpulseArgs(false), com.jetbrains.rd.framework.impl.RpcTimeouts(200, 30_000))
      front.rdShellModel.shutdownRequest.set(true)
      assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the backend process ends")
      assertEquals(0, process.exitValue())
    } finally {
      // Runs after a normal exit too, so a process left behind by a failed assertion is killed.
      process.destroyForcibly()
    }
  }
}
