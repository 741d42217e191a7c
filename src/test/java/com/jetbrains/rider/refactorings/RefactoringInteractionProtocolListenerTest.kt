/*
 * Plays the backend side of refactoring interactions over a real socket, set up as in the Generate
 * dialog test: a second rd Protocol connects to the front end's protocol host and keeps the
 * solution it publishes. The tests then drive refactoringInteractionModel from the backend's
 * scheduler thread along three paths: a dialog answered through console lines, a two-page wizard
 * moved on by Next and Finish, and a pull session shown as a tool window tab with a Swing tree
 * table. Backend-side handlers record what comes back in concurrent lists, and the test thread
 * polls them and the model's properties with waitFor.
 */
package com.jetbrains.rider.refactorings

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.jetbrains.ide.model.uiautomation.BeDialog
import com.jetbrains.ide.model.uiautomation.BeDialogResult
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.FrontendIconModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.refactorings.BeRefactoringsPage
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.model.refactorings.PullToolSessionModel
import com.jetbrains.rider.model.refactorings.PullToolSessionNode
import com.jetbrains.rider.model.refactorings.PullToolSessionNodeChildren
import com.jetbrains.rider.model.refactorings.RefactoringInteraction
import com.jetbrains.rider.model.refactorings.WizardForm
import com.jetbrains.rider.model.refactorings.refactoringInteractionModel
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PipedReader
import java.io.PipedWriter
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

/** The backend's refactoring requests as the front end answers them: the test plays the backend over the wire. */
class RefactoringInteractionProtocolListenerTest {
  @TempDir
  lateinit var sandbox: Path

  private val shown = ByteArrayOutputStream()
  private val typed = PipedWriter()
  private lateinit var launcher: HostLauncher
  private val backendLifetime = LifetimeDefinition()
  private val scheduler = SingleThreadScheduler(backendLifetime, "backend")
  private lateinit var solution: Solution
  /**
   * Kept after setup so the pull-session test can look up its tool window.
   */
  private lateinit var project: ProjectImpl

  /**
   * Polls every 20 ms for up to 20 s, failing with everything the console printed.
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
   * Read afresh on each use and valid only after openSolution has set solution.
   */
  private val model get() = solution.refactoringInteractionModel

  @BeforeEach
  @Timeout(60)
  fun openSolution() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    // The console UI flag is set before the launcher starts and cleared in close.
    System.setProperty("idea.console.ui", "true")
    HostConsole.output = PrintStream(shown, true)
    HostConsole.input = BufferedReader(PipedReader(typed))
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true))
    launcher.start(emptyList())
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    // The fake backend connects as a client to the port the front end's host wire listens on.
    val wire = SocketWire.Client(backendLifetime, scheduler, host.wire.realWire.port)
    val backend = Protocol("backend", Serializers(IdeRootMarshallersProvider), Identities(IdKind.Server), scheduler, wire, backendLifetime)
    scheduler.queue {
      backend.solutionModel.solutions.advise(backendLifetime) { event ->
        if (event is IViewableMap.Event.Add) {
          (event.newValue.riderSolutionLifecycle.startupKind as IOptProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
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
    // Runs the solution initializer to completion; the next line then waits until the solution has
    // reached the backend side.
    runBlocking { SolutionInitializerActivity().run(project) }
    waitFor("the solution on the backend's side") { this::solution.isInitialized }
  }

  @AfterEach
  fun close() {
    HostConsole.output = System.out
    HostConsole.input = BufferedReader(java.io.InputStreamReader(System.`in`))
    System.clearProperty("idea.console.ui")
    // Closing the pipe's writing end ends the console's input before the launcher quits; the
    // backend lifetime is terminated last.
    typed.close()
    launcher.quit()
    backendLifetime.terminate()
  }

  @Test
  @Timeout(60)
  fun `a dialog the backend describes is shown and the user's text and OK go back to it`() {
    // Filled on the scheduler thread and read on the test thread.
    val results = CopyOnWriteArrayList<BeDialogResult>()
    // Made on the test thread but bound with the dialog, so the front end's edit to its text is
    // visible here through name.text.
    val name = BeTextBox("Foo")
    scheduler.queue {
      val dialog = BeDialog("Rename", name)
      model.currentRefactoringDialog.set(dialog)
      // The result handler is added in the same queued task that sets the dialog, so no result is
      // missed.
      dialog.result.advise(backendLifetime) { results.add(it) }
    }
    // The dialog's title is printed in brackets.
    waitFor("the dialog") { shown.toString().contains("[Rename]") }
    // "1 Bar" gives control 1, the dialog's only control, the text Bar.
    type("1 Bar")
    type("ok")
    waitFor("the result") { results.isNotEmpty() }
    assertEquals(listOf(BeDialogResult.OK), results.toList())
    // The text is already Bar when the OK result has arrived.
    assertEquals("Bar", name.text.valueOrNull)
    // the front end ends the interaction: the backend sees the dialog cleared
    waitFor("the dialog cleared") { model.currentRefactoringDialog.value == null }
  }

  @Test
  @Timeout(60)
  fun `a wizard page goes forward with Next and the last page finishes, then the interaction is cleared`() {
    val steps = CopyOnWriteArrayList<String>()
    val interaction = RefactoringInteraction("Change Signature")
    scheduler.queue {
      model.currentRefactoring.set(interaction)
      // The first page is sent with both flags false and shows <Next>; the preview page sends both
      // true and shows <Finish> and <Back>.
      interaction.wizardForm.set(WizardForm(BeRefactoringsPage("Parameters", "Edit the parameters", BeRichText("p")), false, false))
      interaction.back.advise(backendLifetime) { steps.add("back") }
      interaction.cancel.advise(backendLifetime) { steps.add("cancel") }
      // The first Next makes steps hold one "next" and sends the preview page; the second finds
      // two and clears currentRefactoring, ending the interaction.
      interaction.next.advise(backendLifetime) {
        steps.add("next")
        // the first Next shows the last page; Finish there ends the refactoring
        if (steps.count { it == "next" } == 1)
          interaction.wizardForm.set(WizardForm(BeRefactoringsPage("Preview", "Check the changes", BeRichText("q")), true, true))
        else model.currentRefactoring.set(null)
      }
    }
    waitFor("the first page") { shown.toString().contains("<Next>") }
    // On a wizard page "ok" presses the button offered, Next here and Finish on the last page.
    type("ok")
    waitFor("the last page") { shown.toString().contains("<Finish>") }
    // the last page offers Back before Finish
    assert(shown.toString().substringAfterLast("[Change Signature]").contains("<Back>"))
    type("ok")
    // Both Nexts must have arrived and the interaction must have been cleared.
    waitFor("the refactoring finished") { steps.size == 2 && model.currentRefactoring.value == null }
    assertEquals(listOf("next", "next"), steps.toList())
  }

  /**
   * Depth-first search for the first TreeTable among the component and its descendants, or null if
   * none.
   */
  private fun Component.treeTable(): TreeTable? = this as? TreeTable ?: (this as? Container)?.components?.firstNotNullOfOrNull { it.treeTable() }

  @Test
  @Timeout(60)
  fun `a pull session is shown as a tab whose fix choices and close go back to the backend`() {
    val icon = FrontendIconModel("nodes/method")
    // The member has two fixes and one child, the user, which has one fix.
    val member = PullToolSessionNode("Foo()", icon, listOf("Make abstract", "Copy"))
    val user = PullToolSessionNode("Bar()", icon, listOf("Remove"))
    scheduler.queue {
      // the nodes' values go with the session when it is added
      member.isEnabled.set(true)
      // The member starts with selectedFix -1 and must reach 1 once the combo's second choice is
      // taken.
      member.selectedFix.set(-1)
      member.children.set(PullToolSessionNodeChildren(listOf(user)))
      user.isEnabled.set(false)
      user.selectedFix.set(0)
      user.children.set(PullToolSessionNodeChildren(emptyList()))
      // Key 1 names the session; the same key removes it at the end.
      model.pullToolSessions[1] = PullToolSessionModel("Pull Members Up", listOf(member))
    }
    // Looked up again on each call, since the tool window may not exist until the first session
    // arrives.
    val window = { ToolWindowManager.getInstance(project).getToolWindow("Change Signature") }
    waitFor("the tab") { window()?.contentManager?.contentCount == 1 }
    assertEquals("Pull Members Up", window()!!.contentManager.getContent(0)!!.displayName)
    lateinit var table: TreeTable
    waitFor("the member and its child in the tree") {
      var rows = 0
      // The table is read on the event thread and kept for the steps that follow.
      EventQueue.invokeAndWait { table = window()!!.contentManager.getContent(0)!!.component.treeTable()!!; rows = table.rowCount }
      // Two rows: the member and the user under it.
      rows == 2
    }
    EventQueue.invokeAndWait {
      // only the enabled member's fix can be chosen
      assertEquals(listOf(true, false), (0..1).map { table.isCellEditable(it, 1) })
      // chosen in the cell's own combo box, as a user does
      assertTrue(table.editCellAt(0, 1))
      (table.editorComponent as javax.swing.JComboBox<*>).selectedIndex = 1 // a choice ends the edit
    }
    waitFor("the chosen fix on the backend") { member.selectedFix.valueOrNull == 1 }

    // the backend ends the session: its tab goes
    scheduler.queue { model.pullToolSessions.remove(1) }
    // The tab must be gone and the tool window hidden.
    waitFor("the tab removed") { window()!!.contentManager.contentCount == 0 && !window()!!.isVisible }
  }
}
