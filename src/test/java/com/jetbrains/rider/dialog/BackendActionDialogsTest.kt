package com.jetbrains.rider.dialog

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.backend.Backend
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.ide.model.codeStyleSettingsModel
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.refactorings.generateViewProviderModel
import com.jetbrains.rider.model.refactorings.refactoringInteractionModel
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.Path

/** Host actions the project's backend takes over, run from the start: the backend stand-in answers each with dialogs built from the type at the caret. */
@Timeout(120)
class BackendActionDialogsTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Every console and launcher write lands here; run and enabled slice it from a saved size to get
   * only what one action printed.
   */
  private val out = ByteArrayOutputStream()
  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  /**
   * A getter because sandbox is injected only after construction; an initialized val would read
   * the lateinit field too early and throw.
   */
  private val shop get() = sandbox.resolve("Shop")

  @BeforeEach
  fun start() {
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    // Set before the launcher starts and cleared in close, so they don't reach tests outside this
    // class.
    System.setProperty("rider.disable.resharper.backend", "true")
    System.setProperty("idea.console.ui", "true")
    HostConsole.output = PrintStream(out, true)
    Files.createDirectories(shop)
    // The solution file lists one project, Shop\Shop.csproj.
    Files.writeString(sandbox.resolve("Shop.sln"), "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"Shop\", \"Shop\\Shop.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n")
    Files.writeString(shop.resolve("Shop.csproj"), "<Project />")
    Files.writeString(shop.resolve("Order.cs"), "namespace Shop;\n\npublic class Order\n{\n    public string Customer { get; set; }\n    private int count;\n\n    public void Add()\n    {\n        var n = 1;\n        count += n;\n    }\n}\n")
    // Cart refers to Order, so a rename of Order must change this file too.
    Files.writeString(shop.resolve("Cart.cs"), "class Cart\n{\n    Order order;\n}\n")
    launcher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }
    // The cast fails if the single protocol host has no backend wire; the Backend connects to that
    // wire's port.
    backend = Backend((launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend).wire.realWire.port).apply { start() }
    launcher.openProject(sandbox.resolve("Shop.sln"))
    // The file opens only once the backend has the solution, so actions find the caret in
    // Order.cs.
    awaitTrue("the solution on the backend") { backend.openSolutions.isNotEmpty() }
    launcher.openFile("Shop/Order.cs")
  }

  @AfterEach
  fun close() {
    launcher.quit()
    // Ended after the launcher quits, so the front end goes first.
    backend.end(0, "test over")
    System.clearProperty("idea.console.ui")
    System.clearProperty("rider.disable.resharper.backend")
  }

  /**
   * single fails if the backend has no solution or more than one.
   */
  private val solution get() = backend.protocol.solutionModel.solutions.values.single()

  /** Runs the action with [typed] as the user's answers; what the console showed meanwhile. */
  private fun run(action: String, typed: String, done: () -> Boolean): String {
    // The size is taken before the action so the returned text holds only this run's output; the
    // input is set first since the action's dialogs read it.
    val from = out.size()
    HostConsole.input = BufferedReader(StringReader(typed))
    launcher.runAction(action)
    // awaitTrue polls done, so the answers in typed must bring it about or the wait times out.
    awaitTrue("$action done") { done() }
    return out.toString().substring(from)
  }

  @Test
  fun `copy and extract ask a name and places through the dialog model`() {
    // the save dialog saves as a C# file: another extension is refused, none gets .cs
    val asked = run("CopyElement", "1 Invoice\nok\nInvoice.txt\nInvoice\n") { Files.exists(shop.resolve("Invoice.cs")) && Files.size(shop.resolve("Invoice.cs")) > 0 }
    assertTrue(asked.contains("Can't save as Invoice.txt"), asked)
    assertTrue(Files.readString(shop.resolve("Invoice.cs")).contains("public class Invoice\n"))
    // A single dot answers the extract dialog; the new type keeps Order's property and field but
    // not its method.
    run("ExtractDelegate", ".\n") { Files.exists(shop.resolve("OrderData.cs")) && Files.size(shop.resolve("OrderData.cs")) > 0 }
    assertEquals("public class OrderData\n{\n    public string Customer { get; set; }\n    private int count;\n}\n", Files.readString(shop.resolve("OrderData.cs")))
  }

  @Test
  fun `generate offers the fields and properties of the type at the caret`() {
    // Done when the backend has closed the generate window and the console has shown its title.
    val shown = run("DelegateMethods", "ok\n") { solution.generateViewProviderModel.generateWindow.value == null && out.toString().contains("[Generate]") }
    // Both members are listed unchecked, numbered from 0, before the next control.
    assertTrue(shown.contains("0: [ ] public string Customer { get; set; }\n  1: [ ] private int count;\n2)"), shown)
  }

  @Test
  fun `rename shows a page with the type's name and renames it in the files and the open editor, and formatting the options the file shows`() {
    // a read-only file among those to change is made writable first; the change is one command of the front end
    shop.resolve("Cart.cs").toFile().setWritable(false)
    // Commands finish on other threads, so the names go into a thread-safe list.
    val commands = java.util.concurrent.CopyOnWriteArrayList<String>()
    // Every finished command of the front end that has a name is recorded.
    launcher.application.messageBus.connect().subscribe(com.intellij.openapi.command.CommandListener.TOPIC, object : com.intellij.openapi.command.CommandListener {
      override fun commandFinished(event: com.intellij.openapi.command.CommandEvent) { event.commandName?.let(commands::add) }
    })
    // The page must ask for the new name of Order; done waits for Purchase in the output and no
    // current refactoring.
    assertTrue(run("RenameElement", "1 Purchase\nok\n") { out.toString().contains("Purchase") && solution.refactoringInteractionModel.currentRefactoring.value == null }
                 .contains("Rename type 'Order' to:"))
    awaitTrue("the rename in the files") { Files.readString(shop.resolve("Cart.cs")).contains("Purchase order;") }
    // Cart.cs was made read-only above and must be writable after the rename.
    assertTrue(Files.isWritable(shop.resolve("Cart.cs")))
    val editor = FileEditorManager.getInstance(launcher.project!!).selectedTextEditor!!
    awaitTrue("the open file changed: ${editor.document.text}") { editor.document.text.contains("public class Purchase\n") }
    // the documents' changes in the backend's command, the paths refreshed in the command the backend announced
    awaitTrue("the commands finished: $commands") { "Rename Order to Purchase" in commands && "Rename" in commands }
    // The backend's command must run exactly once; a second run would add the name again.
    assertEquals(1, commands.count { it == "Rename Order to Purchase" })
    // cancel closes the formatting dialog; its rows list the options of the file.
    val shown = run("ReformatCode", "cancel\n") { out.toString().contains("[Configure Formatting]") && solution.codeStyleSettingsModel.configureFormattingDialog.value == null }
    assertTrue(shown.contains("1: Indent style | spaces\n  2: Indent size | 4\n  3: Hard wrap at | 40"), shown)
  }

  @Test
  fun `lines typed together to a dialog busy between its asks are its answers, not the launcher's commands`() {
    // A pipe lets lines arrive while the dialog is open, as a user typing would.
    val typed = java.io.PipedWriter()
    HostConsole.input = BufferedReader(java.io.PipedReader(typed))
    // the launcher reads its commands meanwhile, as the program's prompt does
    val commands = kotlin.concurrent.thread { while (launcher.runCommand(HostConsole.ask("> ", command = true) ?: "quit")) {} }
    try {
      // Only the action line first; the answers wait until the rename page has asked.
      typed.run { write("action RenameElement\n"); flush() }
      // substringAfter gives an empty string while the title hasn't shown, so the wait holds until
      // the prompt follows the title.
      awaitTrue("the rename page asking") { out.toString().substringAfter("Rename type 'Order' to:", "").contains("ok, cancel or <number>") }
      // The leading empty line goes to the open dialog too; none of these lines may be taken as a
      // launcher command.
      typed.run { write("\n1 Purchase\nok\n"); flush() }
      awaitTrue("the rename in the files") { Files.readString(shop.resolve("Cart.cs")).contains("Purchase order;") }
      assertTrue(!out.toString().contains("Unknown command"), out.toString())
    }
    finally {
      // the end of input quits the launcher (and cancels a dialog left open)
      typed.close()
      // Waits at most 20 seconds for the command thread and doesn't fail if it is still running.
      commands.join(20_000)
    }
  }

  /** Pipes [typed] to the launcher's prompt in one write, with a backend that computes for more than a second before it runs an action, until [done]. */
  private fun pipe(typed: String, done: () -> Boolean) {
    // Each non-null request sleeps 1.5 seconds on the backend's side, so all piped lines are
    // written while the action is still pending.
    backend.protocol.actionsModel.execute.advise(backend.lifetime) { if (it != null) Thread.sleep(1500) }
    val pipe = java.io.PipedWriter()
    HostConsole.input = BufferedReader(java.io.PipedReader(pipe))
    val commands = kotlin.concurrent.thread { while (launcher.runCommand(HostConsole.ask("> ", command = true) ?: "quit")) {} }
    try {
      // All lines in one write, so the reader holds them before the first dialog opens.
      pipe.run { write(typed); flush() }
      awaitTrue("the lines piped done") { done() }
      assertTrue(!out.toString().contains("Unknown command"), out.toString())
    }
    finally {
      pipe.close()
      commands.join(20_000)
    }
  }

  @Test
  fun `lines piped after an action are the answers of the dialogs it opens, also of a page shown again after a refused value`() {
    // The copy takes Invoice.cs in one pass; the rename refuses 9Lives, shows its page again and
    // then takes Purchase.
    pipe("action CopyElement\n1 Invoice\nok\nInvoice.cs\naction RenameElement\n1 9Lives\nok\n1 Purchase\nok\n") { Files.readString(shop.resolve("Cart.cs")).contains("Purchase order;") }
    assertTrue(Files.readString(shop.resolve("Invoice.cs")).contains("public class Invoice\n"))
    assertTrue(out.toString().contains("'9Lives' is not a valid identifier"), out.toString())
  }

  @Test
  fun `lines piped after a shortcut that runs a backend action are the answers of its dialogs`() {
    // The same answers as a rename run by name, so Shift+F6 must reach the backend's rename.
    pipe("key Shift+F6\n1 Purchase\nok\n") { Files.readString(shop.resolve("Cart.cs")).contains("Purchase order;") }
  }

  @Test
  fun `a copy saved to a file that exists asks to replace it, No keeping the file and asking the path again and Yes replacing it`() {
    // Cart.cs exists, so No keeps it and the path is asked again, taking Invoice.cs; the second F5
    // names the copy Bill and Yes replaces Invoice.cs with it.
    pipe("key F5\n1 Invoice\nok\nCart.cs\nNo\nInvoice.cs\nkey F5\n1 Bill\nok\nInvoice.cs\nYes\n") { Files.exists(shop.resolve("Invoice.cs")) && Files.readString(shop.resolve("Invoice.cs")).contains("public class Bill\n") }
    assertTrue(out.toString().contains("Cart.cs exists. Replace it?"), out.toString())
    // Cart.cs is unchanged by the No.
    assertEquals("class Cart\n{\n    Order order;\n}\n", Files.readString(shop.resolve("Cart.cs")))
  }

  @Test
  fun `lines piped after a popup's choice that runs a backend action reach the popup it opens`() {
    // The second choice goes to the popup that the first choice's backend action opens; the chain
    // ends with the project file opened.
    pipe("action NavigateMenu\npopup choose 1\npopup choose 2\n") { out.toString().contains(Regex("Open file: .*Shop.csproj")) }
  }

  @Test
  fun `the find-usages settings open the settings for the solution's layer`() {
    val shown = run("ShowSettingsAndFindUsages", "cancel\n") { out.toString().contains("DotSettings") }
    // The settings title shows the layer, and the page shows the path of the solution's layer
    // file.
    assertTrue(shown.contains("[Settings (layer)]") && shown.contains(sandbox.resolve("Shop.sln.DotSettings").toString()), shown)
  }

  @Test
  fun `change signature shows the method's parameters, then its calls in the solution's files`() {
    // Cart calls Add on an Order; IAdder declares an Add too, which must not be listed as a call.
    Files.writeString(shop.resolve("Cart.cs"), "class Cart\n{\n    void Fill(Order o)\n    {\n        o.Add();\n    }\n}\n")
    Files.writeString(shop.resolve("IAdder.cs"), "interface IAdder\n{\n    void Add();\n}\n")
    val typed = java.io.PipedWriter()
    HostConsole.input = BufferedReader(java.io.PipedReader(typed))
    // Each line is flushed at once, so the dialog reads it before the next is written.
    fun type(line: String) = typed.run { write(line + "\n"); flush() }
    launcher.openFile("Shop/Order.cs:10:9")
    launcher.runAction("ChangeSignature")
    // ok closes the parameters page.
    type("ok")
    // an empty line prints the page again once the usages the backend sent are in its list
    awaitTrue("the calls page: $out") { type(""); Thread.sleep(200); out.toString().contains("Shop/Cart.cs:5: o.Add();") }
    // the page that shows the calls shows the search over
    val printed = out.toString()
    // Finds the page that holds the call, to check that it no longer shows the search as running.
    val call = printed.indexOf("Shop/Cart.cs:5: o.Add();")
    // The slice starts one character into the last prompt before the call, so substringBefore
    // stops at the next prompt, not at that one.
    val page = printed.substring(printed.lastIndexOf("ok, cancel", call) + 1).substringBefore("ok, cancel")
    assertTrue(!page.contains("Searching for usages..."), page)
    // ok on the calls page ends the wizard.
    type("ok")
    awaitTrue("the wizard done") { solution.refactoringInteractionModel.currentRefactoring.value == null }
    // Closing the pipe ends the input.
    typed.close()
    assertTrue(out.toString().contains("Signature of 'Add()':"), out.toString())
    // an interface's declaration of the method is no call
    assertTrue(!out.toString().contains("IAdder.cs"), out.toString())
  }

  /** Runs [action] once the backend updates it (as it does once the solution is open); whether it was enabled. */
  private fun enabled(action: String): Boolean {
    // Waits until the backend has set its update flag on the action's template presentation.
    awaitTrue("$action updated by the backend") {
      com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(action).templatePresentation.getClientProperty(com.jetbrains.rider.actions.REMOTE_UPDATE_KEY) == true
    }
    val from = out.size()
    launcher.runAction(action)
    // Enabled only when the run's output holds enabled=true.
    return out.toString().substring(from).contains("enabled=true")
  }

  @Test
  fun `the backend disables a refactoring where no type is at the caret`() {
    // A text file holds no type, so the caret is on none.
    Files.writeString(shop.resolve("notes.txt"), "order notes\n")
    launcher.openFile("Shop/notes.txt")
    assertEquals(false, enabled("MembersPullUp"))
  }

  @Test
  fun `change signature is refused with the caret on a field`() {
    launcher.openFile("Shop/Order.cs:6:18")
    assertEquals(false, enabled("ChangeSignature"))
  }

  @Test
  fun `a backend action waits while a pull session is open, with the hint that Escape cancels it, and the pull session's rows are worked from the console`() {
    // No answers: done needs both the pull session on the backend and the tool window's line in
    // the output.
    val opened = run("MembersPullUp", "") { solution.refactoringInteractionModel.pullToolSessions.isNotEmpty() && out.toString().contains("Tool window Change Signature") }
    assertTrue(opened.contains("Tool window Change Signature shows: Pull Members Up from Order"), opened)
    // the rows as drawn, and a fix chosen in one
    val project = launcher.project!!
    // Runs a tool-window console command on the EDT and returns only what it printed.
    fun toolWindow(args: String): String {
      val from = out.size()
      javax.swing.SwingUtilities.invokeAndWait { com.intellij.idea.ToolWindowConsole.command(project, args, PrintStream(out, true)) }
      return out.toString().substring(from)
    }
    val shown = toolWindow("")
    assertTrue(shown.contains("0: public string Customer { get; set; } | Pull up\n") && shown.contains("1: private int count; | Pull up"), shown)
    // The command sets row 1 to Leave, as the redrawn row shows.
    assertTrue(toolWindow("1 1 1 Leave").contains("1: private int count; | Leave"))
    // roots[1] is the field's row; the backend must see its choice as 1.
    val count = solution.refactoringInteractionModel.pullToolSessions.values.single().roots[1]
    awaitTrue("the fix on the backend") { count.selectedFix.valueOrNull == 1 }

    // rename (the backend enables it on the type at the caret) waits for the session: the hints show, Escape cancels it
    val requests = java.util.concurrent.CopyOnWriteArrayList<String?>()
    // The advise is queued on the backend's scheduler; each request's action id is recorded, or
    // null when the request is null.
    backend.protocol.scheduler.queue { backend.protocol.actionsModel.execute.advise(backend.lifetime) { requests += it?.backendActionId } }
    launcher.runAction("RenameElement")
    // the backend's waiting tooltip and the front end's own hint of the action getting ready
    awaitTrue("the hints of the waiting action") { Regex("""\[hint] Getting (the action|Rename) ready""").findAll(out.toString()).count() == 2 }
    com.intellij.idea.KeyConsole.type(project, "Escape", PrintStream(out, true))
    // The last two entries must be the rename request, then null after Escape.
    awaitTrue("the request cancelled: $requests") { requests.takeLast(2) == listOf("Rename", null) }
    assertTrue(out.toString().contains("Key Escape (EditorEscape): ran EditorEscape"), out.toString())
    assertEquals(null, solution.refactoringInteractionModel.currentRefactoring.value)

    // closed, the session lets the next action run: the rename page shows
    assertTrue(toolWindow("action 2").contains("Performed PullToolWindowPanel action close"))
    // cancel answers the rename page that Shift+F6 opens.
    HostConsole.input = BufferedReader(StringReader("cancel\n"))
    com.intellij.idea.KeyConsole.type(project, "Shift+F6", PrintStream(out, true))
    awaitTrue("the rename page") { out.toString().contains("Rename type 'Order' to:") }
    awaitTrue("the rename page cancelled") { solution.refactoringInteractionModel.currentRefactoring.value == null }
  }

  @Test
  fun `rename refuses a name that can't be a type's, and a file of another language is renamed by the front end`() {
    // Three tries: an empty name, a name that starts with a digit, then Purchase, which renames
    // the class in Order.cs.
    val shown = run("RenameElement", "1 \nok\n1 2nd\nok\n1 Purchase\nok\n") { Files.readString(shop.resolve("Order.cs")).contains("public class Purchase\n") }
    assertTrue(shown.contains("The name can't be empty") && shown.contains("'2nd' is not a valid identifier"), shown)

    Files.writeString(shop.resolve("notes.txt"), "order notes\n")
    launcher.openFile("Shop/notes.txt")
    // In a text file the rename applies to the file itself, done by the front end.
    run("RenameElement", "1 readme.txt\nok\n") { Files.exists(shop.resolve("readme.txt")) }
    assertTrue(Files.notExists(shop.resolve("notes.txt")))
  }

  @Test
  fun `the backend asks for a colour and for files, the colour at the caret is replaced, chosen files and folders are added`() {
    Files.writeString(shop.resolve("Theme.cs"), "class Theme\n{\n    Color Accent = Color.FromArgb(255, 0, 0);\n    string Back = \"#102030\";\n}\n")
    launcher.openFile("Shop/Theme.cs:3:30")
    // The typed colour must replace the call's arguments with 0, 255, 128.
    run("PickColor", "#00FF80\n") { Files.readString(shop.resolve("Theme.cs")).contains("Color.FromArgb(0, 255, 128)") }
    val extra = Files.createDirectories(sandbox.resolve("Extra"))
    Files.writeString(extra.resolve("A.cs"), "class A {}\n")
    Files.writeString(extra.resolve("B.cs"), "class B {}\n")
    // Paths are relative to the Shop folder and split by semicolons; both files are copied into
    // Shop.
    run("AddExistingItems", "../Extra/A.cs;../Extra/B.cs\n") { Files.exists(shop.resolve("A.cs")) && Files.exists(shop.resolve("B.cs")) }
    // A folder added keeps its name under Shop.
    run("AddExistingFileOrFolder", "../Extra\n") { Files.exists(shop.resolve("Extra/A.cs")) }
    Files.createDirectories(sandbox.resolve("Core"))
    Files.writeString(sandbox.resolve("Core/Core.csproj"), "<Project />")
    // the open-file dialog takes only a project file
    val asked = run("AddReference", "Extra/A.cs\nCore/Core.csproj\n") { Files.readString(shop.resolve("Shop.csproj")).contains("ProjectReference") }
    assertTrue(asked.contains("Can't choose Extra/A.cs"), asked)
    // The reference is written relative to Shop.csproj, with backslashes.
    assertTrue(Files.readString(shop.resolve("Shop.csproj")).contains("<ProjectReference Include=\"..\\Core\\Core.csproj\" />"))
  }

  @Test
  fun `Manage Layers in the settings dialog runs the backend's layers dialog`() {
    val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
    // Records each backend action id asked for, queued on the backend's scheduler.
    backend.protocol.scheduler.queue { backend.protocol.actionsModel.execute.advise(backend.lifetime) { r -> r?.let { asked += it.backendActionId } } }
    // The line read while the settings dialog is open must lead to the layers dialog being asked
    // of the backend.
    HostConsole.input = BufferedReader(StringReader("6\n"))
    launcher.showSettings("editor.preferences.folding")
    awaitTrue("the layers dialog asked of the backend: $out") { "ShowLayersDialog" in asked }
    // The personal layer's file doesn't exist yet and is listed as such.
    awaitTrue("the layers the backend keeps: $out") { out.toString().contains("Solution personal: ${sandbox.resolve("Shop.sln.DotSettings.user")} (no file yet)") }
  }
}
