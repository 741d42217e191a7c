/*
 * Each test runs against a host with the console UI turned on and a Backend object connected to
 * the host's protocol port, opened on a sandbox solution with one C# file. The tests answer the
 * settings dialog by writing lines to a pipe whose reader is HostConsole.input. They find the
 * pages by polling the shared buffer out, which receives everything the host prints. showSettings
 * runs the blocking dialog on its own thread so the test thread can keep typing, and each test
 * joins that thread after its closing answer. The results are read from the Backend's storages or
 * from its settings model's protocolStorage.
 */
package com.jetbrains.rider.settings

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.jetbrains.rd.backend.Backend
import com.jetbrains.rd.backend.chosenSeverities
import com.jetbrains.rd.backend.codeStyleStorage
import com.jetbrains.rd.backend.namingStorage
import com.jetbrains.rd.ide.model.StringValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.resharper.model.awaitTrue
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
import java.io.PipedReader
import java.io.PipedWriter
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The settings from the start: pages the backend describes (a page of its own, the C# code style page's tabs), shown by their page id, and a front-end page's change reaching the backend. */
@Timeout(120)
class BackendSettingsFromStartTest {
  @TempDir
  lateinit var sandbox: Path
  /**
   * Both HostConsole and the launcher print here; the tests search this buffer and quote it in
   * failure messages.
   */
  private val out = ByteArrayOutputStream()
  private lateinit var launcher: HostLauncher
  private lateinit var backend: Backend
  /**
   * The writer end of the pipe behind HostConsole.input; close() shuts it before the launcher
   * quits.
   */
  private val typed = PipedWriter()

  @BeforeEach
  fun start() {
    listOf("config", "system", "log").forEach { System.setProperty("idea.$it.path", sandbox.resolve(it).toString()) }
    // Both properties are set before the launcher starts and cleared again in close().
    System.setProperty("rider.disable.resharper.backend", "true")
    System.setProperty("idea.console.ui", "true")
    HostConsole.output = PrintStream(out, true)
    // Set before the launcher starts, so the dialog reads its answers from the pipe that type
    // writes to.
    HostConsole.input = BufferedReader(PipedReader(typed))
    Files.createDirectories(sandbox.resolve("Shop"))
    // The .sln sits in the sandbox root and refers to Shop\Shop.csproj, created next; Order.cs is
    // indented by two spaces, the size the code style tests expect to see printed.
    Files.writeString(sandbox.resolve("Shop.sln"), "Project(\"{FAE04EC0-301F-11D3-BF4B-00C04F79EFBC}\") = \"Shop\", \"Shop\\Shop.csproj\", \"{11111111-1111-1111-1111-111111111111}\"\nEndProject\n")
    Files.writeString(sandbox.resolve("Shop/Shop.csproj"), "<Project />")
    Files.writeString(sandbox.resolve("Shop/Order.cs"), "class Order\n{\n  private int _count;\n}\n")
    launcher = HostLauncher(PrintStream(out, true)).apply { start(emptyList()) }
    // The Backend connects to the port of the real wire under the host's one protocol host; the
    // cast fails if that host has no backend wire.
    backend = Backend((launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend).wire.realWire.port).apply { start() }
    launcher.openProject(sandbox.resolve("Shop.sln"))
    // Every test starts only after the backend reports an open solution.
    awaitTrue("the solution on the backend") { backend.openSolutions.isNotEmpty() }
  }

  @AfterEach
  fun close() {
    // Closing the pipe first ends the dialog's input before the launcher quits; the backend is
    // then ended with code 0.
    typed.close()
    launcher.quit()
    backend.end(0, "test over")
    System.clearProperty("idea.console.ui")
    System.clearProperty("rider.disable.resharper.backend")
  }

  /**
   * Each call writes one line and flushes it, so the reader gets it at once.
   */
  private fun type(line: String) = typed.run { write(line + "\n"); flush() }

  /** Shows the settings page [id] on a thread of its own (the dialog waits for typed lines); it is done when the dialog closes. */
  private fun showSettings(id: String) = Thread { launcher.showSettings(id) }.apply { start() }

  @Test
  fun `the backend's severity page opens by its page id with the backend's options, and its choice is saved to a layer it keeps`() {
    val dialog = showSettings("CodeInspectionSeverity")
    // an empty line prints the page again once the backend's options are in it
    awaitTrue("the backend's options: $out") { type(""); Thread.sleep(200); out.toString().contains("1) Warning of {0=Error, 1=Warning, 2=Suggestion, 3=Hint, 4=Do not show}") }
    // Option 1 is given value 0, which the printed list maps to Error.
    type("1 0")
    // 8 picks the Solution team-shared layer; the assertion below checks that it was printed at 8.
    type("8")
    // join waits at most 10 seconds; if the dialog is still open after that, the test goes on to
    // the backend check.
    dialog.join(10_000)
    awaitTrue("the severity on the backend") { chosenSeverities["Empty catch clause"] == "Error" }
    assertTrue(out.toString().contains("7) <This computer>\n8) <Solution team-shared>\n9) <Solution personal>"), out.toString())
  }

  @Test
  fun `the C# code style page opens on the tab of a backend code style page, one tab a page, and a change saved reaches the backend's storage`() {
    val dialog = showSettings("CSharpLineBreaks")
    // an empty line prints the page again; the next is typed once it is read
    awaitTrue("the backend's options: $out") {
      // Counts the prompts printed so far (n prompts split into n+1 parts), so the inner wait can
      // tell when the empty line has been read and the page printed again.
      val asked = out.toString().split("ok, cancel").size
      type("")
      awaitTrue("the line read") { out.toString().split("ok, cancel").size > asked }
      // Line Breaks and Wrapping is the bracketed tab, the one the page id CSharpLineBreaks asked
      // for.
      out.toString().contains("1) tabs: 0=Tabs and Indents, 1=[Line Breaks and Wrapping], 2=Naming\n  2) table")
    }
    assertTrue(out.toString().contains("1: Hard wrap at | 40"), out.toString())
    // This line edits the hard wrap printed as 40, checked later as WRAP_LIMIT 100; the next line,
    // 1 0, switches to tab 0, Tabs and Indents.
    type("2 1 1 100")
    type("1 0")
    // the indents of the solution's file: two spaces
    awaitTrue("the other tab: $out") { out.toString().contains("1: Indent style | Spaces\n    2: Indent size | 2") }
    // Indent size goes from 2 to 4, and one ok saves both tabs' changes together.
    type("2 2 1 4")
    type("ok")
    dialog.join(10_000)
    awaitTrue("the values in the backend's storage: $out") { codeStyleStorage["WRAP_LIMIT"] == 100 && codeStyleStorage["INDENT_SIZE"] == 4 }
    // The indent style, printed as Spaces and never edited here, is stored as 1.
    assertEquals(1, codeStyleStorage["INDENT_STYLE"])
  }

  @Test
  fun `the C# naming page shows the rules of the solution's names, and a rule edited there is saved and shown again`() {
    val dialog = showSettings("CSharpNaming")
    // The naming rules are printed once the backend's page arrives; the empty line asks for a
    // reprint on each poll.
    awaitTrue("the naming rules: $out") { type(""); Thread.sleep(200); out.toString().contains("0: Types | Unchanged | SampleName") }
    assertTrue(out.toString().contains("2: Private fields | Unchanged | _sampleName"), out.toString())
    // the private fields' rule picked, its prefix typed
    type("2 2 0")
    // 4 m_ sets the prefix of the picked rule, so its sample becomes m_sampleName.
    type("4 m_")
    type("ok")
    dialog.join(10_000)
    awaitTrue("the rule saved: $out") { namingStorage["Private fields"]?.rule?.prefix == "m_" }
    // Only output printed after this point is searched, so only what the reopened dialog prints
    // can satisfy the check.
    val from = out.size()
    val again = showSettings("CSharpNaming")
    awaitTrue("the rule shown again: $out") { type(""); Thread.sleep(200); out.toString().substring(from).contains("2: Private fields | Unchanged | m_sampleName") }
    // cancel closes the second dialog without saving.
    type("cancel")
    again.join(10_000)
  }

  @Test
  fun `a C# file's editor has the code style's indents, and those the code style page saves`() {
    launcher.openFile("Shop/Order.cs")
    // editorView is called on each poll, and its printed view includes the editor's indent
    // settings.
    awaitTrue("the solution's indents: $out") { launcher.editorView(""); out.toString().contains("indent: 2 spaces, tab size 4") }
    val dialog = showSettings("CSharpTabsIndents")
    awaitTrue("the backend's options: $out") { type(""); Thread.sleep(200); out.toString().contains("2: Indent size | 2") }
    // Indent size goes from 2 to 3; the tab size of 4 is expected to stay in the editor's line.
    type("2 2 1 3")
    type("ok")
    dialog.join(10_000)
    awaitTrue("the indents saved: $out") { launcher.editorView(""); out.toString().contains("indent: 3 spaces, tab size 4") }
  }

  @Test
  fun `a change on the Code Completion page reaches the backend`() {
    val key = key("CodeEditing/Intellisense/CodeCompletion/ParenthesesInsertType")
    // Both is expected in protocolStorage before the page is opened, so the value comes from what
    // was sent at start.
    awaitTrue("the settings sent at the start") { backend.protocol.settingsModel.protocolStorage[key] == StringValue("Both") }
    val dialog = showSettings("editor.codeCompletion.riderOptions")
    // Option 1 gets value 1, which the backend receives as Left.
    type("1 1")
    type("ok")
    dialog.join(10_000)
    awaitTrue("the new value on the backend") { backend.protocol.settingsModel.protocolStorage[key] == StringValue("Left") }
  }
}
