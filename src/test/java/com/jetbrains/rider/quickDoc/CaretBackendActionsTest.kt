/*
 * Checks quick documentation and live templates at the caret, with a real editor opened on a
 * Program.cs whose text declares Counter, an interface method implemented with two overloads, and
 * an overloaded Hoist called with three arguments. Setup sends HostConsole output into out, starts
 * the host, connects a Backend, opens the solution, places the caret with a path:line:column
 * argument, and waits until the editor has a text control id. Actions run through
 * launcher.runAction; results are polled from the documentation popup, the template state or the
 * active lookup. close() resets HostConsole.output, which is global.
 */
package com.jetbrains.rider.quickDoc

import com.intellij.codeInsight.lookup.impl.LookupManagerImpl
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.lang.documentation.ide.impl.DocumentationManagementHelper
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.backend.Backend
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The host's quick documentation and live-template actions at the caret, run by the backend stand-in on the editor's document. */
@Timeout(60)
class CaretBackendActionsTest {
  @TempDir
  lateinit var sandbox: Path
  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  private lateinit var project: Project
  private lateinit var editor: Editor
  /**
   * It also serves as the failure message of the selection check, so a failure shows the console
   * output.
   */
  private val out = ByteArrayOutputStream()
  private val text = "namespace App {\n  /// <summary>Tallies things.</summary>\n  class Counter { int count; }\n  class Use { Counter a; string s = \$\"{a}\"; Counter b; }\n}\n" +
                     "namespace Shop {\n  interface IPricing { decimal Subtotal(); }\n  class Invoice : IPricing {\n    /// <summary>Before tax.</summary>\n    public decimal Subtotal() { return 1; }\n" +
                     "    /// <summary>Of some items.</summary>\n    public decimal Subtotal(int n) { return n; }\n    decimal Total() { return Subtotal(2); }\n" +
                     "    void Hoist(string tag) { }\n    void Hoist(string tag, int slow, bool fast) { }\n    void Raise() { Hoist(\"x,y\", 2, false); }\n  }\n}\n"

  @BeforeEach
  fun open() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    val sln = sandbox.resolve("sln/App.sln")
    val app = Files.createDirectories(sandbox.resolve("sln/App"))
    Files.writeString(sln, "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"App\", \"App\\App.csproj\", \"{6F8B7A61-2B1E-4A5C-9C1D-1B2F3A4B5C61}\"\nEndProject\n")
    Files.writeString(app.resolve("App.csproj"), "<Project />")
    Files.writeString(app.resolve("Program.cs"), text)
    // Set before the launcher is created, and the same stream is handed to it.
    HostConsole.output = PrintStream(out, true)
    launcher = HostLauncher(HostConsole.output, unitTestMode = true)
    launcher.start(emptyList())
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    backend = Backend(host.wire.realWire.port).apply { start() }
    project = launcher.openProject(sln)
    // the caret just before the second Counter of line 4
    launcher.openFile("App/Program.cs:4:45")
    editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // A text control id means the editor is bound to the backend, which the actions below need.
    awaitTrue("the editor bound to the backend") { editor.getTextControlId() != null }
  }

  @AfterEach
  fun close() {
    launcher.quit()
    backend.end(0, "test over")
    HostConsole.output = System.out
  }

  @Test
  fun `quick documentation shows the line of the solution that declares the word at the caret and the summary of its doc comment`() {
    launcher.runAction("QuickJavaDoc")
    val popups = DocumentationManagementHelper.getInstance(project)
    awaitTrue("the documentation shown") { popups.shown != null }
    assertEquals("Counter — App/Program.cs:3: class Counter { int count; }\nTallies things.", popups.shown!!.html)
  }

  @Test
  fun `quick documentation of a member an interface declares too shows the declaration in the type at the caret, at an overload's declaration that one's, at a call the one its arguments fit (a comma in a string none)`() {
    launcher.openFile("App/Program.cs:13:30")
    launcher.runAction("QuickJavaDoc")
    val popups = DocumentationManagementHelper.getInstance(project)
    awaitTrue("the documentation shown") { popups.shown != null }
    assertEquals("Subtotal — App/Program.cs:12: public decimal Subtotal(int n) { return n; }\nOf some items.", popups.shown!!.html)
    launcher.openFile("App/Program.cs:10:21")
    launcher.runAction("QuickJavaDoc")
    awaitTrue("the first overload's documentation") { popups.shown!!.html.startsWith("Subtotal — App/Program.cs:10:") }
    assertEquals("Subtotal — App/Program.cs:10: public decimal Subtotal() { return 1; }\nBefore tax.", popups.shown!!.html)
    launcher.openFile("App/Program.cs:12:21")
    launcher.runAction("QuickJavaDoc")
    awaitTrue("the overload's documentation") { popups.shown!!.html.startsWith("Subtotal — App/Program.cs:12:") }
    assertEquals("Subtotal — App/Program.cs:12: public decimal Subtotal(int n) { return n; }\nOf some items.", popups.shown!!.html)
    launcher.openFile("App/Program.cs:16:20")
    launcher.runAction("QuickJavaDoc")
    awaitTrue("the call's overload's documentation") { popups.shown?.html?.startsWith("Hoist") == true }
    assertEquals("Hoist — App/Program.cs:15: void Hoist(string tag, int slow, bool fast) { }", popups.shown!!.html)
  }

  @Test
  fun `insert live template edits the word at the caret with its other places in the document`() {
    launcher.runAction("InsertLiveTemplate")
    awaitTrue("the template started") { TemplateManagerImpl.getTemplateState(editor)?.currentVariableRange != null }
    // its start, on the UI thread, done
    EventQueue.invokeAndWait { }
    val state = TemplateManagerImpl.getTemplateState(editor)!!
    assertEquals("Counter", editor.document.getText(state.currentVariableRange!!))
    assertEquals(listOf(text.lastIndexOf("Counter"), text.lastIndexOf("Counter") + 7), listOf(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd), out.toString())
    // the template's end mark, at the caret before the word, leaves the text as it was
    assertEquals(text, editor.document.text)
    // the variable's choices, asked of the backend, in a lookup
    assertEquals(listOf("Counter", "class", "count"), LookupManagerImpl.getActiveLookup(editor)!!.items.map { it.lookupString })
  }

  @Test
  fun `choosing a live template's value puts it in each place of its variable`() {
    launcher.runAction("InsertLiveTemplate")
    // The empty invokeAndWait in each poll lets event-thread work run before the lookup is
    // checked.
    awaitTrue("the template's choices") { EventQueue.invokeAndWait { }; LookupManagerImpl.getActiveLookup(editor) != null }
    // the third choice, count, chosen in the launcher's console
    launcher.runCommand("popup choose 3")
    assertEquals(text.replace("Counter", "count"), editor.document.text)
  }
}
