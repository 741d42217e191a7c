/*
 * Plays the backend side of the Generate dialog over a real socket: a second rd Protocol connects
 * to the front end's protocol host, sets each added solution's startup kind, and keeps the
 * solution once the front end publishes it. askForDialog then sets a Generate window model on that
 * solution from the backend's scheduler thread. The front end prints the dialog to HostConsole
 * (captured in shown) and reads the user's lines from a pipe (fed by type). Handlers on okClicked
 * and cancelClicked record each answer in answers, which the tests compare. openSolution must
 * finish first, since askForDialog needs solution.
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
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.refactorings.GenerateWindowBoolOptionModel
import com.jetbrains.rider.model.refactorings.GenerateWindowComboOptionModel
import com.jetbrains.rider.model.refactorings.GenerateWindowElementModel
import com.jetbrains.rider.model.refactorings.GenerateWindowModel
import com.jetbrains.rider.model.refactorings.GenerateWindowTextOptionModel
import com.jetbrains.rider.model.refactorings.generateViewProviderModel
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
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
import java.util.concurrent.CopyOnWriteArrayList

/** The backend's Generate dialog as the front end shows it: the test plays the backend over the wire. */
class GenerateProtocolListenerTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Everything the console UI prints, read as text by waitFor and control and dumped into any
   * timeout message.
   */
  private val shown = ByteArrayOutputStream()
  /**
   * Writing end of the pipe that HostConsole.input reads; each type call sends one line and
   * flushes it so the reader sees it at once.
   */
  private val typed = PipedWriter()
  private lateinit var launcher: HostLauncher
  private val backendLifetime = LifetimeDefinition()
  /**
   * All backend-side model changes and handlers run on this one thread, so the test queues that
   * work here instead of touching backend models from the test thread.
   */
  private val scheduler = SingleThreadScheduler(backendLifetime, "backend")
  private lateinit var solution: Solution

  /**
   * Polls every 20 ms for at most 20 s and fails with the console output, so a stuck dialog shows
   * what it printed last.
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

  /** The number the dialog shows before the control whose line ends with [text]. */
  private fun control(text: String): Int =
    Regex("(\\d+)\\) ([^\\n]*)").findAll(shown.toString()).first { it.groupValues[2].trimEnd().endsWith(text) }.groupValues[1].toInt()

  @BeforeEach
  @Timeout(60)
  fun openSolution() {
    // IDE config, system and log directories go under the per-test temp dir, so runs don't share
    // state.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    System.setProperty("idea.console.ui", "true")
    // The console is redirected before the launcher starts, so its first output is already
    // captured.
    HostConsole.output = PrintStream(shown, true)
    HostConsole.input = BufferedReader(PipedReader(typed))
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    // The launcher's own output is discarded; only HostConsole output is checked.
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true))
    launcher.start(emptyList())
    // single throws unless exactly one protocol host exists, which is the one the fake backend
    // connects to.
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    val wire = SocketWire.Client(backendLifetime, scheduler, host.wire.realWire.port)
    // Server ids keep the ids this side creates apart from those the front end's side creates.
    val backend = Protocol("backend", Serializers(IdeRootMarshallersProvider), Identities(IdKind.Server), scheduler, wire, backendLifetime)
    scheduler.queue {
      backend.solutionModel.solutions.advise(backendLifetime) { event ->
        if (event is IViewableMap.Event.Add) {
          (event.newValue.riderSolutionLifecycle.startupKind as IOptProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
          solution = event.newValue
        }
      }
    }
    val project = ProjectImpl(sln)
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    project.opened = true
    ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
    launcher.descriptor.createProjectComponents(project)
    // Runs the solution initializer to completion; after it the solution is expected to reach the
    // backend side, which the next line waits for.
    runBlocking { SolutionInitializerActivity().run(project) }
    waitFor("the solution on the backend's side") { this::solution.isInitialized }
  }

  @AfterEach
  fun close() {
    // Puts the console back on the process's own streams so later tests in the same JVM aren't
    // left reading the closed pipe.
    HostConsole.output = System.out
    HostConsole.input = BufferedReader(java.io.InputStreamReader(System.`in`))
    System.clearProperty("idea.console.ui")
    typed.close()
    launcher.quit()
    // The backend lifetime ends after the launcher quits, closing the client wire and stopping the
    // scheduler.
    backendLifetime.terminate()
  }

  /**
   * Three members; askForDialog checks only Id (index 2).
   */
  private val members = listOf(GenerateWindowElementModel("Name"), GenerateWindowElementModel("Age"), GenerateWindowElementModel("Id"))
  /**
   * The ampersand is in the model's text, but control later finds this option as "Implement
   * IEquatable", so the shown text has none.
   */
  private val equatable = GenerateWindowBoolOptionModel("Implement &IEquatable")
  private val prefix = GenerateWindowTextOptionModel("Prefix")
  private val comparer = GenerateWindowComboOptionModel("Comparer", listOf("Default", "Ordinal"))
  /**
   * Handlers add from the scheduler thread while the test thread reads, hence a concurrent list.
   */
  private val answers = CopyOnWriteArrayList<String>()

  /** The backend asks for the dialog; on OK it notes what is checked and the options' values as it has them then. */
  private fun askForDialog() = scheduler.queue {
    // Member 2 (Id) is the only one enabled at first, and indexInList gives each member its
    // position 0, 1 or 2.
    members.forEachIndexed { i, member ->
      member.enabled.set(i == 2)
      member.indexInList.set(i)
    }
    equatable.value.set(false)
    prefix.value.set("m")
    comparer.value.set("Default")
    val window = GenerateWindowModel("Generate Equality Members", "Choose the members to compare", members, emptyList(),
      listOf(equatable, prefix, comparer), true, false, false, true, false)
    // The handlers are added in the same queued task, after the window is set; an answer can only
    // be handled once this task returns, so no answer is missed.
    solution.generateViewProviderModel.generateWindow.set(window)
    window.okClicked.advise(backendLifetime) {
      // Example: with Name checked, equatable true, prefix "_m" and comparer "Ordinal" the answer
      // is "ok Name true _m Ordinal".
      answers.add("ok " + members.filter { it.enabled.valueOrNull == true }.joinToString(",") { it.text } +
                  " ${equatable.value.valueOrNull} ${prefix.value.valueOrNull} ${comparer.value.valueOrNull}")
    }
    window.cancelClicked.advise(backendLifetime) { answers.add("cancel") }
  }

  @Test
  @Timeout(60)
  fun `the members and options the user checks go back with OK`() {
    askForDialog()
    // The dialog is taken as fully shown once its prompt offering ok and cancel is printed.
    waitFor("the dialog") { shown.toString().contains("ok, cancel or") }
    // the backend's checks are shown
    assert(shown.toString().contains("2: [x] Id"))
    // The member tree's line ends with "<row>)"; its number followed by a row index toggles that
    // row.
    val tree = control("<row>)")
    // Toggling row 0 checks Name and toggling row 2 unchecks Id, so only Name stays checked.
    type("$tree 0")
    type("$tree 2")
    // The bool option's number alone toggles it from false to true.
    type("${control("Implement IEquatable")}")
    // The text option is found by its current value "m" and given "_m".
    type("${control("\"m\"")} _m")
    // The combo lists its choices by index; choice 1 is Ordinal.
    type("${control("of {0=Default, 1=Ordinal}")} 1")
    type("ok")
    waitFor("the answer") { answers.isNotEmpty() }
    Thread.sleep(200) // no cancel follows the OK
    assertEquals(listOf("ok Name true _m Ordinal"), answers.toList())
  }

  @Test
  @Timeout(60)
  fun `cancel goes back as the cancel`() {
    askForDialog()
    waitFor("the dialog") { shown.toString().contains("ok, cancel or") }
    // A row is toggled before cancelling, and the answer must still be the plain cancel with no
    // members.
    type("${control("<row>)")} 0")
    type("cancel")
    waitFor("the answer") { answers.isNotEmpty() }
    Thread.sleep(200)
    assertEquals(listOf("cancel"), answers.toList())
  }
}
