/*
 * The test plays the backend itself: a raw rd Protocol over a SocketWire client, with every
 * backend-side step run on one SingleThreadScheduler. Setup routes HostConsole through in-memory
 * streams, writes a solution with no projects, starts the host, and connects to its port. It
 * watches the solutions map so that the first solution added gets startupKind Cold and is stored,
 * then opens the project by hand and runs the initializer. call() starts a model task on the
 * scheduler and polls until it has a value, which lets the test drive the front end's rename
 * handlers and check their answers.
 */
package com.jetbrains.rider.refactorings

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.intellij.refactoring.RefactoringSettings
import com.jetbrains.rd.framework.IRdTask
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.refactorings.RefactoringResult
import com.jetbrains.rider.model.refactorings.RefactoringResultKind
import com.jetbrains.rider.model.refactorings.RenameFileRefactoringData
import com.jetbrains.rider.model.refactorings.frontendRefactoringInteractionModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PipedReader
import java.io.PipedWriter
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** A file rename the backend hands to the front end, answered over the wire: the test plays the backend. */
class FrontendRefactoringInteractionProtocolListenerTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Console output from the host, shown in waitFor's timeout message.
   */
  private val shown = ByteArrayOutputStream()
  /**
   * The writing end of HostConsole.input, closed in close().
   */
  private val typed = PipedWriter()
  private lateinit var launcher: HostLauncher
  /**
   * Owns the scheduler, the wire and the protocol; close() ends it after the host quits.
   */
  private val backendLifetime = LifetimeDefinition()
  private val scheduler = SingleThreadScheduler(backendLifetime, "backend")
  private lateinit var solution: Solution
  private lateinit var project: ProjectImpl

  /**
   * Polls every 20 ms for up to 20 s, then fails with the name of the wait and everything the
   * console has shown so far.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; shown:\n$shown" }
      Thread.sleep(20)
    }
  }

  private fun type(line: String) {
    typed.write(line + "\n")
    typed.flush()
  }

  /**
   * Read fresh each time from solution, so it can only be used after setup has stored one.
   */
  private val model get() = solution.frontendRefactoringInteractionModel

  @BeforeEach
  @Timeout(60)
  fun openSolution() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    System.setProperty("idea.console.ui", "true")
    // Both console streams are replaced before the launcher starts.
    HostConsole.output = PrintStream(shown, true)
    HostConsole.input = BufferedReader(PipedReader(typed))
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true))
    launcher.start(emptyList())
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    val wire = SocketWire.Client(backendLifetime, scheduler, host.wire.realWire.port)
    // Server identities, so the ids this side makes are of the other kind than the host's.
    val backend = Protocol("backend", Serializers(IdeRootMarshallersProvider), Identities(IdKind.Server), scheduler, wire, backendLifetime)
    // Advising is queued on the scheduler, the thread this protocol's model belongs to.
    scheduler.queue {
      backend.solutionModel.solutions.advise(backendLifetime) { event ->
        if (event is IViewableMap.Event.Add) {
          (event.newValue.riderSolutionLifecycle.startupKind as IOptProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
          // Stored only after startupKind is set, so the wait below ends only once the solution is
          // fully prepared.
          solution = event.newValue
        }
      }
    }
    project = ProjectImpl(sln)
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    project.opened = true
    ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
    launcher.descriptor.createProjectComponents(project)
    runBlocking { SolutionInitializerActivity().run(project) }
    // isInitialized turns true once the advise handler has stored the solution.
    waitFor("the solution on the backend's side") { this::solution.isInitialized }
  }

  @AfterEach
  fun close() {
    HostConsole.output = System.out
    HostConsole.input = BufferedReader(java.io.InputStreamReader(System.`in`))
    // The property and both console streams are global, so each one is put back.
    System.clearProperty("idea.console.ui")
    typed.close()
    launcher.quit()
    backendLifetime.terminate()
  }

  /**
   * The task is started on the scheduler thread and polled from the test thread; the cast to
   * Success throws if the task ended any other way.
   */
  private fun <T> call(start: () -> IRdTask<T>): T {
    var task: IRdTask<T>? = null
    scheduler.queue { task = start() }
    waitFor("the front end's answer") { task?.result?.valueOrNull != null }
    return (task!!.result.valueOrNull as RdTaskResult.Success<T>).value
  }

  @Test
  @Timeout(60)
  fun `a file the backend asks to rename is renamed on disk and the rename settings are restored after`() {
    val file = Files.writeString(sandbox.resolve("Foo.cs"), "class Foo {}\n")
    val settings = RefactoringSettings.getInstance()
    // Set to false before the rename, so the checks below show the value is restored afterwards.
    settings.RENAME_SEARCH_IN_COMMENTS_FOR_FILE = false
    // no processor of this host matches a declaration in a file to its name
    assertFalse(call<Boolean> { model.hasTypeToRenameInFile.start(backendLifetime, file.toString()) })

    val result = call<RefactoringResult> { model.executeCustomLanguageRefactoring.start(backendLifetime, RenameFileRefactoringData(file.toString(), "Bar.cs", true, false)) }
    assertEquals(RefactoringResult(RefactoringResultKind.Success, emptyList()), result)
    assertFalse(Files.exists(file))
    assertEquals("class Foo {}\n", Files.readString(sandbox.resolve("Bar.cs")))
    assertFalse(settings.RENAME_SEARCH_IN_COMMENTS_FOR_FILE)
    assertTrue(settings.RENAME_PREVIEW_USAGES)

    // a file that is not there is skipped
    val missing = call<RefactoringResult> { model.executeCustomLanguageRefactoring.start(backendLifetime, RenameFileRefactoringData(file.toString(), "Baz.cs", false, false)) }
    assertEquals(RefactoringResultKind.Skipped, missing.kind)
  }
}
