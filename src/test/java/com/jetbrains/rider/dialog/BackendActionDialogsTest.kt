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
  private val out = ByteArrayOutputStream()
  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  private val shop get() = sandbox.resolve("Shop")

  @BeforeEach
  fun start() {
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    System.setProperty("rider.disable.resharper.backend", "true")
    System.setProperty("idea.console.ui", "true")
    HostConsole.output = PrintStream(out, true)
    Files.createDirectories(shop)
    Files.writeString(sandbox.resolve("Shop.sln"), "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"Shop\", \"Shop\\Shop.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n")
    Files.writeString(shop.resolve("Shop.csproj"), "<Project />")
    Files.writeString(shop.resolve("Order.cs"), "namespace Shop;\n\npublic class Order\n{\n    public string Customer { get; set; }\n    private int count;\n\n    public void Add()\n    {\n        var n = 1;\n        count += n;\n    }\n}\n")
    Files.writeString(shop.resolve("Cart.cs"), "class Cart\n{\n    Order order;\n}\n")
    launcher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }
    backend = Backend((launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend).wire.realWire.port).apply { start() }
    launcher.openProject(sandbox.resolve("Shop.sln"))
    awaitTrue("the solution on the backend") { backend.openSolutions.isNotEmpty() }
    launcher.openFile("Shop/Order.cs")
  }

  @AfterEach
  fun close() {
    launcher.quit()
    backend.end(0, "test over")
    System.clearProperty("idea.console.ui")
    System.clearProperty("rider.disable.resharper.backend")
  }

  private val solution get() = backend.protocol.solutionModel.solutions.values.single()

  /** Runs the action with [typed] as the user's answers; what the console showed meanwhile. */
  private fun run(action: String, typed: String, done: () -> Boolean): String {
    val from = out.size()
    HostConsole.input = BufferedReader(StringReader(typed))
    launcher.runAction(action)
    awaitTrue("$action done") { done() }
    return out.toString().substring(from)
  }

  @Test
  fun `copy and extract ask a name and places through the dialog model`() {
    run("CopyElement", "1 Invoice\nok\nInvoice.cs\n") { Files.exists(shop.resolve("Invoice.cs")) && Files.size(shop.resolve("Invoice.cs")) > 0 }
    assertTrue(Files.readString(shop.resolve("Invoice.cs")).contains("public class Invoice\n"))
    run("ExtractDelegate", ".\n") { Files.exists(shop.resolve("OrderData.cs")) && Files.size(shop.resolve("OrderData.cs")) > 0 }
    assertEquals("public class OrderData\n{\n    public string Customer { get; set; }\n    private int count;\n}\n", Files.readString(shop.resolve("OrderData.cs")))
  }

  @Test
  fun `generate offers the fields and properties of the type at the caret`() {
    val shown = run("DelegateMethods", "ok\n") { solution.generateViewProviderModel.generateWindow.value == null && out.toString().contains("[Generate]") }
    assertTrue(shown.contains("0: [ ] public string Customer { get; set; }\n  1: [ ] private int count;\n2)"), shown)
  }

  @Test
  fun `rename shows a page with the type's name and renames it in the files and the open editor, and formatting the options the file shows`() {
    // a read-only file among those to change is made writable first; the change is one command of the front end
    shop.resolve("Cart.cs").toFile().setWritable(false)
    val commands = java.util.concurrent.CopyOnWriteArrayList<String>()
    launcher.application.messageBus.connect().subscribe(com.intellij.openapi.command.CommandListener.TOPIC, object : com.intellij.openapi.command.CommandListener {
      override fun commandFinished(event: com.intellij.openapi.command.CommandEvent) { event.commandName?.let(commands::add) }
    })
    assertTrue(run("RenameElement", "1 Purchase\nok\n") { out.toString().contains("Purchase") && solution.refactoringInteractionModel.currentRefactoring.value == null }
                 .contains("Rename type 'Order' to:"))
    awaitTrue("the rename in the files") { Files.readString(shop.resolve("Cart.cs")).contains("Purchase order;") }
    assertTrue(Files.isWritable(shop.resolve("Cart.cs")))
    val editor = FileEditorManager.getInstance(launcher.project!!).selectedTextEditor!!
    awaitTrue("the open file changed: ${editor.document.text}") { editor.document.text.contains("public class Purchase\n") }
    awaitTrue("the command finished") { commands.isNotEmpty() }
    assertEquals(listOf("Rename Order to Purchase"), commands.filter { it.startsWith("Rename") })
    val shown = run("ReformatCode", "cancel\n") { out.toString().contains("[Configure Formatting]") && solution.codeStyleSettingsModel.configureFormattingDialog.value == null }
    assertTrue(shown.contains("1: Indent style | spaces\n  2: Indent size | 4\n  3: Hard wrap at | 40"), shown)
  }

  @Test
  fun `the find-usages settings open the settings for the solution's layer`() {
    val shown = run("ShowSettingsAndFindUsages", "cancel\n") { out.toString().contains("DotSettings") }
    assertTrue(shown.contains("[Settings (layer)]") && shown.contains(sandbox.resolve("Shop.sln.DotSettings").toString()), shown)
  }

  @Test
  fun `pull members up shows the type's fields and properties in the Change Signature tool window`() {
    val shown = run("MembersPullUp", "") { solution.refactoringInteractionModel.pullToolSessions.isNotEmpty() && out.toString().contains("Tool window Change Signature") }
    assertTrue(shown.contains("Tool window Change Signature shows: Pull Members Up from Order"), shown)
  }

  @Test
  fun `change signature shows the method's parameters, then its calls in the solution's files`() {
    Files.writeString(shop.resolve("Cart.cs"), "class Cart\n{\n    void Fill(Order o)\n    {\n        o.Add();\n    }\n}\n")
    val typed = java.io.PipedWriter()
    HostConsole.input = BufferedReader(java.io.PipedReader(typed))
    fun type(line: String) = typed.run { write(line + "\n"); flush() }
    launcher.runAction("ChangeSignature")
    type("ok")
    // an empty line prints the page again once the usages the backend sent are in its list
    awaitTrue("the calls page: $out") { type(""); Thread.sleep(200); out.toString().contains("Shop/Cart.cs:5: o.Add();") }
    type("ok")
    awaitTrue("the wizard done") { solution.refactoringInteractionModel.currentRefactoring.value == null }
    typed.close()
    assertTrue(out.toString().contains("Signature of 'Add()':"), out.toString())
  }

  @Test
  fun `Manage Layers in the settings dialog runs the backend's layers dialog`() {
    val asked = java.util.concurrent.CopyOnWriteArrayList<String>()
    backend.protocol.scheduler.queue { backend.protocol.actionsModel.execute.advise(backend.lifetime) { r -> r?.let { asked += it.backendActionId } } }
    HostConsole.input = BufferedReader(StringReader("6\n"))
    launcher.showSettings("editor.preferences.folding")
    awaitTrue("the layers dialog asked of the backend: $out") { "ShowLayersDialog" in asked }
  }
}
