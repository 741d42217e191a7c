package com.jetbrains.rider.inspections

import com.intellij.analysis.problemsView.toolWindow.ProblemsView
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.treeStructure.Tree
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.backend.Backend
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.RdRichTextPart
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.findUsagesHost
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.SyncImpulseArgs
import com.jetbrains.rider.model.inspections.CustomInspectionScopeDialogArguments
import com.jetbrains.rider.model.inspections.InspectionResultsModel
import com.jetbrains.rider.model.inspections.InspectionsModel
import com.jetbrains.rider.model.inspections.IssueModel
import com.jetbrains.rider.model.inspections.RdTrackingSession
import com.jetbrains.rider.model.inspections.RiderInspectionScopeModel
import com.jetbrains.rider.model.inspections.RdTrackingTreeNode
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogModel
import com.jetbrains.rider.model.inspections.ShowSeveritySelectionDialogResultModel
import com.jetbrains.rider.model.inspections.inspectionsModel
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.projectView.SolutionInitializerService
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.EventQueue
import java.awt.event.MouseEvent
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class RiderInspectionsProtocolListenerTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Returns the first Tree found depth first: the component itself if it is one, otherwise the
   * first descendant that is, or null when there is none.
   */
  private fun Component.tree(): Tree? = this as? Tree ?: (this as? Container)?.components?.firstNotNullOfOrNull { it.tree() }

  /**
   * Lists the node, then each child's subtree one level deeper. A user object that is not a String
   * is shown through a reflective getText call, so such objects must have that method or the dump
   * throws.
   */
  private fun DefaultMutableTreeNode.dump(depth: Int = 0): List<String> =
    listOf("  ".repeat(depth) + (userObject as? String ?: userObject.javaClass.getMethod("getText").invoke(userObject))) +
      children().toList().flatMap { (it as DefaultMutableTreeNode).dump(depth + 1) }

  /** The program's start up to the listener told of the solution's inspections model; then [block] with the project and solution. */
  private fun withListener(block: (ProjectImpl, Solution, LifetimeDefinition, Backend) -> Unit) {
    // The config, system and log directories all sit under the temporary sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // The dialog tests answer their dialogs through HostConsole.input while this mode is on.
    System.setProperty("idea.console.ui", "true")
    val root = sandbox.resolve("sln").toFile()
    // The solution lists the single project App at App\App.csproj, and the project file is an
    // empty <Project />.
    File(root, "App.sln").apply { parentFile.mkdirs() }.writeText("""
      Project("{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}") = "App", "App\App.csproj", "{11111111-1111-1111-1111-111111111111}"
      EndProject
    """.trimIndent())
    File(root, "App/App.csproj").apply { parentFile.mkdirs() }.writeText("<Project />")
    File(root, "App/Program.cs").writeText("""
      class Program {
        static void Main() {
          // TODO: read the arguments
          try { Run(); } catch { }
        }
      }
    """.trimIndent())

    // The host's output goes to a byte stream that nothing reads.
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    // This one lifetime owns the wire, the protocol and both dispatchers, and it is terminated
    // last in finally.
    val lifetime = LifetimeDefinition()
    // the front end's protocol works on the UI thread, as the program's does
    val wire = SocketWire.Server(lifetime, RdDispatcher(launcher.application, lifetime), null, "FrontendToBackend")
    val front = Protocol("front", Serializers(), Identities(IdKind.Client), RdDispatcher(launcher.application, lifetime), wire, lifetime)
    // The backend connects to the server wire's port, so the wire has to exist first.
    val backend = Backend(wire.port)
    try {
      backend.start()
      // The solution is only added once the backend reports that its shell model is initialized.
      awaitTrue("the backend is up") { front.rdShellModel.initialized.valueOrNull == true }
      val solution = Solution(null, RdOpenSolution(RdExistingSolution(root.path).apply { solutionFileName.set("App.sln") }))
      // The solution is stored under key 1, and the dialog tests read it back from the backend
      // side under that key.
      EventQueue.invokeAndWait { front.solutionModel.solutions[1] = solution }
      // the host's find-usages model of the solution, which the results' grouping rules come from
      EventQueue.invokeAndWait { solution.findUsagesHost }
      // A synchronous call that returns only once the backend answers.
      front.rdShellModel.syncImpulse.sync(SyncImpulseArgs(false))

      // The application session is registered, with its components, before the project session is
      // built on top of it.
      val appSession = createAppSession(ClientId("backend"), launcher.application, front).apply { registerComponents() }
      ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
      // The project is built directly, not opened. It is disposed with the application, given the
      // descriptor's project parts, and tied to the solution through the solution key.
      val project = ProjectImpl(root.toPath().resolve("App.sln"))
      Disposer.register(launcher.application, project)
      launcher.descriptor.registerProjectParts(project)
      project.putUserData(SolutionInitializerService.solutionKey, SolutionInitializerService.SolutionKey(solution))
      // This project session is what the manager delivers messages to.
      val projectSession = createProjectSession(appSession, project, null)
      ClientProjectSessionsManager.getInstance(project).registerSession(project, projectSession)

      // the listeners as the descriptor registers them, told of the solution's inspections model as the host tells them
      val manager = object : ProtocolExtListenerManager(lifetime, appSession, front, "test") {
        // Only InspectionsModel extensions pass, so listeners of other models bound to the
        // protocol stay silent.
        override fun isExtListeningAllowed(boundExt: RdExtBase) = boundExt is InspectionsModel
      }
      // Delivery is started on the UI thread, the same thread the front end's dispatcher runs on.
      EventQueue.invokeAndWait { manager.startDeliveringMessages(projectSession, solution) }
      block(project, solution, lifetime, backend)
    }
    finally {
      // Teardown runs in order: the backend is ended first, then the host quits, and only then is
      // the lifetime holding the wire terminated.
      backend.end(0, "test over")
      launcher.quit()
      lifetime.terminate()
    }
  }

  @Test
  @Timeout(60)
  fun `a solution-wide run shows the backend's issues as a grouped results tree in the Problems view`() {
    withListener { project, _, _, _ ->
      EventQueue.invokeAndWait {
        // The action is given a data context that answers only the project key.
        val context = DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
        ActionManager.getInstance().getAction("RiderInspectSolution").actionPerformed(AnActionEvent.createFromDataContext("", null, context))
      }
      val contents = ProblemsView.getToolWindow(project)!!.contentManager
      // The run has to open exactly one tab.
      awaitTrue("a results tab") { contents.contentCount == 1 }
      lateinit var tree: Tree
      awaitTrue("the issues in the tree") {
        var count = 0
        // The tree and its leaf count are read again on the event thread at each retry. Two leaves
        // mean both issues have arrived.
        EventQueue.invokeAndWait { tree = contents.getContent(0)!!.component.tree()!!; count = (tree.model.root as DefaultMutableTreeNode).leafCount }
        count == 2
      }
      assertEquals("Inspection Results: App", contents.getContent(0)!!.displayName)
      EventQueue.invokeAndWait {
        // Each issue is grouped by severity, then category, then inspection, then project, then
        // file.
        assertEquals(listOf(
          "Found issues",
          "  Suggestion",
          "    Code Notes",
          "      TODO comment",
          "        App",
          "          Program.cs",
          "            TODO: read the arguments (Program.cs:3)",
          "  Warning",
          "    Potential Code Quality Issues",
          "      Empty catch clause",
          "        App",
          "          Program.cs",
          "            Empty general catch clause (Program.cs:4)"),
          (tree.model.root as DefaultMutableTreeNode).dump())
        // the selected issue is what the panel navigates to
        val leaf = (tree.model.root as DefaultMutableTreeNode).firstLeaf
        tree.selectionPath = TreePath(leaf.path)
        assert(UiDataProvider.dataContextOf(tree).getData(CommonDataKeys.NAVIGATABLE)!!.canNavigate())
      }
    }
  }

  @Test
  @Timeout(60)
  fun `a results tab opened on issues found already shows each once`() {
    withListener { project, solution, _, _ ->
      val results = InspectionResultsModel("Inspection Results: App")
      // The two issues get ids 0 and 1 and are added before the session is published.
      listOf("A.cs", "B.cs").forEachIndexed { i, file -> results.addIssue(IssueModel(i, "TODO ($file:1)", null, emptyList())) }
      // Publishing the session on the front side makes the listener open the tab over issues that
      // are already present.
      EventQueue.invokeAndWait { solution.inspectionsModel.inspectionsResultSessions.add(results) }
      val contents = ProblemsView.getToolWindow(project)!!.contentManager
      awaitTrue("a results tab") { contents.contentCount == 1 }
      // Exactly two leaves, not four, so each issue is shown once and none is counted twice.
      EventQueue.invokeAndWait { assertEquals(2, (contents.getContent(0)!!.component.tree()!!.model.root as DefaultMutableTreeNode).leafCount) }
    }
  }

  /**
   * Builds a node whose text is one rich-text part. The hasChildren flag is set apart from the
   * children list it starts with.
   */
  private fun node(text: String, hasChildren: Boolean, children: List<RdTrackingTreeNode> = emptyList()) =
    RdTrackingTreeNode(hasChildren, emptyList()).apply { this.text.set(RichTextModel(listOf(RdRichTextPart(text, 0)))); this.children.set(children) }

  @Test
  @Timeout(60)
  fun `a tracking session is a Find tab whose tree asks the backend for a node's children as it expands`() {
    withListener { project, solution, lifetime, _ ->
      val usage = node("Main(string[] args) (Program.cs:2)", false)
      // The node is marked as having children but starts with none, so its children appear only
      // after it expands.
      val parameter = node("args", true)
      // the backend fills a node's children once the tree says it is expanded
      parameter.isExpanded.advise(lifetime) { if (it) parameter.children.set(listOf(usage)) }
      val navigated = mutableListOf<Boolean>()
      usage.navigateTo.advise(lifetime) { navigated += it }
      val session = RdTrackingSession("Value Origin of 'args'", listOf("All", "Direct only"))
      // The root's text is empty, and the rows checked below do not include it.
      session.treeRoot.set(node("", true, listOf(parameter)))
      EventQueue.invokeAndWait { solution.inspectionsModel.trackingSessions.add(session) }

      val contents = ToolWindowManager.getInstance(project).getToolWindow("Find")!!.contentManager
      // Adding the session on the event thread has already opened the tab, so there is no wait
      // here.
      assertEquals("Value Origin of 'args'", contents.getContent(0)!!.displayName)
      EventQueue.invokeAndWait {
        val tree = contents.getContent(0)!!.component.tree()!!
        // Two rows mean the root is hidden and args has expanded. Through isExpanded, that
        // expansion made the handler above set usage as its child.
        assertEquals(listOf("args", "Main(string[] args) (Program.cs:2)"),
          (0 until tree.rowCount).map { (tree.getPathForRow(it).lastPathComponent as RdTrackingTreeNode).text.valueOrNull!!.parts.single().text })
        // a double click on a row navigates to it, the focus left in the tree
        tree.setSelectionRow(1)
        // A click event with a click count of 2 on the tree, with row 1 selected.
        tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 2, false))
        // Exactly one navigateTo was sent, carrying false.
        assertEquals(listOf(false), navigated)
        // the tab goes when the backend ends the session
        solution.inspectionsModel.trackingSessions.remove(session)
        // The removal happens on the event thread, so the tab is already gone when the count is
        // read.
        assertEquals(0, contents.contentCount)
      }
    }
  }

  @Test
  @Timeout(60)
  fun `the backend's question of an inspection's severity is a dialog whose choice it gets back, or nothing when cancelled`() {
    withListener { _, _, _, backend ->
      val asked = ShowSeveritySelectionDialogModel("EmptyGeneralCatchClause", "Empty catch clause", listOf("Error", "Warning", "Suggestion"), "Warning")
      // The call is made from the backend's protocol, so each question crosses the wire to the
      // host.
      val severityDialog = backend.protocol.solutionModel.solutions[1]!!.inspectionsModel.showSeverityDialog
      // The console input is saved here and restored in finally.
      val input = HostConsole.input
      try {
        // the user picks the first severity (control 1, item 0) and presses OK; then cancels the second question
        HostConsole.input = BufferedReader(StringReader("1 0\nok\ncancel\n"))
        // Item 0 of the list is Error, and the answer pairs it with the inspection's id.
        assertEquals(ShowSeveritySelectionDialogResultModel("Error", "EmptyGeneralCatchClause"), severityDialog.sync(asked))
        // The cancel line answers the second question, and both of the answer's fields come back
        // null.
        assertEquals(ShowSeveritySelectionDialogResultModel(null, null), severityDialog.sync(asked))
      }
      finally {
        HostConsole.input = input
      }
    }
  }

  @Test
  @Timeout(60)
  fun `the backend's custom scope dialog sends back the scope chosen, the text typed and OK`() {
    withListener { _, _, lifetime, backend ->
      val args = CustomInspectionScopeDialogArguments("Inspect Code", "App").apply {
        selectedScope.set(RiderInspectionScopeModel.Solution)
        scopeText.set(BeTextBox(""))
      }
      var ok = false
      // OK reaches this side as the okClicked signal.
      args.okClicked.advise(lifetime) { ok = true }
      val input = HostConsole.input
      try {
        // the user picks the custom scope (control 3), types it into the text box (control 4) and presses OK
        HostConsole.input = BufferedReader(StringReader("3\n4 App/*.cs\nok\n"))
        // Setting the property on the backend's protocol opens the dialog on the host.
        backend.protocol.solutionModel.solutions[1]!!.inspectionsModel.showCustomInspectionScopeDialog.set(args)
        // The scope and the text are checked only after OK, on this same arguments object.
        awaitTrue("OK pressed") { ok }
        assertEquals(RiderInspectionScopeModel.Custom, args.selectedScope.valueOrNull)
        assertEquals("App/*.cs", (args.scopeText.valueOrNull as BeTextBox).text.valueOrNull)
      }
      finally {
        HostConsole.input = input
      }
    }
  }
}
