/*
 * Starts the host, a socket wire on one scheduler thread, and the backend, over a solution with
 * two projects, App and Lib. The project is built by hand and tied to the solution through the
 * solution key. The test checks that RiderInspectionsService offers one runnable inspection per
 * project. It then runs PowerSaveModeActivity as the descriptor registers it and toggles power
 * save mode, expecting the backend's powerSaveEnabled to follow each change.
 */
package com.jetbrains.rider.inspections

import com.intellij.ide.PowerSaveMode
import com.intellij.idea.HostLauncher
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.backend.Backend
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
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.SyncImpulseArgs
import com.jetbrains.rider.model.inspections.inspectionsModel
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.projectView.SolutionInitializerService
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path

class RiderInspectionsServiceTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `the backend lists an inspection per project, and the start-up activity keeps it told of power save mode`() {
    // The config, system and log directories all sit under the temporary sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val root = sandbox.resolve("sln").toFile()
    // Two project entries, App and Lib, each with an empty project file written below.
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "Lib", "Lib\Lib.csproj", "{33333333-3333-3333-3333-333333333333}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "Lib/Lib.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")

    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    // the front end's side of the wire, and the backend stand-in answering on the other end
    val lifetime = LifetimeDefinition()
    // The wire and the front protocol share this single scheduler thread.
    val scheduler = SingleThreadScheduler(lifetime, "front")
    val wire = SocketWire.Server(lifetime, scheduler, null, "FrontendToBackend")
    val front = Protocol("front", Serializers(), Identities(IdKind.Client), scheduler, wire, lifetime)
    // The backend connects to the server wire's port, so the wire has to exist first.
    val backend = Backend(wire.port)
    try {
      backend.start()
      awaitTrue("the backend is up") { front.rdShellModel.initialized.valueOrNull == true }
      val solution = Solution(null, RdOpenSolution(RdExistingSolution(root.path).apply { solutionFileName.set("App.sln") }))
      // The solution is stored under key 1, where the backend side reads it back with getValue(1).
      front.solutionModel.solutions[1] = solution
      // A synchronous call that returns only once the backend answers.
      front.rdShellModel.syncImpulse.sync(SyncImpulseArgs(false))

      // The project is built directly, not opened, and disposed with the application. It gets the
      // descriptor's project parts and the solution key through which the service finds the
      // solution.
      val project = ProjectImpl(root.toPath().resolve("App.sln"))
      Disposer.register(launcher.application, project)
      launcher.descriptor.registerProjectParts(project)
      project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))

      // The expected names follow the order in which the solution file lists the projects.
      assertEquals(listOf("Inspect Code in App", "Inspect Code in Lib"),
                   RiderInspectionsService.getInstance(project).runnableInspections.map { it.name })

      // the activity as the descriptor registers it
      val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.postStartupActivity")
        .single { it.attributes["implementation"] == PowerSaveModeActivity::class.java.name }
      // The activity is created through the application from its registered class name. single
      // above fails unless exactly one entry names that class.
      val activity = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as ProjectActivity
      // execute is a suspend function, so runBlocking waits until it has finished.
      runBlocking { activity.execute(project) }
      val backendSide = backend.protocol.solutionModel.solutions.getValue(1).inspectionsModel
      // Each toggle is awaited on the backend side before the next one, so the off state is seen
      // only after the on state.
      PowerSaveMode.setEnabled(true)
      awaitTrue("power save on at the backend") { backendSide.powerSaveEnabled.value }
      PowerSaveMode.setEnabled(false)
      awaitTrue("power save off at the backend") { !backendSide.powerSaveEnabled.value }
    }
    finally {
      // Teardown runs in order: the backend is ended first, then the host quits, and the lifetime
      // is terminated last.
      backend.end(0, "test over")
      launcher.quit()
      lifetime.terminate()
    }
  }
}
