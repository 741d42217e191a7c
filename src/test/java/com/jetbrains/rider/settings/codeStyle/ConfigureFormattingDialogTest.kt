/*
 * Drives the listener the descriptor registers for the code style settings model. Once the
 * listener is bound to a model, setting that model's dialog request makes the host print the
 * Configure Formatting dialog to its console. Scripted console input edits one option and
 * confirms. The printed text is then checked for the options shown and hidden. The test also
 * checks that the edit reached the option's property and that Save fired once.
 */
package com.jetbrains.rider.settings.codeStyle

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleSection
import com.jetbrains.rd.ide.model.CodeStyleSettingsModel
import com.jetbrains.rd.ide.model.CodeStyleStringOption
import com.jetbrains.rd.ide.model.ConfigureFormattingRdModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.RdTextRange
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.model.SettingsLayerCollection
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import java.nio.file.Path
import javax.swing.SwingUtilities

/** The backend asks for the Configure Formatting dialog through the solution's code style model; the listener the descriptor registers shows it. */
class ConfigureFormattingDialogTest {
  /**
   * Each test gets its own directory for the config, system and log paths.
   */
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the dialog shows the backend's options of the selection, edits them and answers Save`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val out = ByteArrayOutputStream()
    // The dialog's text is captured in out for the assertions. The launcher gets a separate buffer
    // that is discarded.
    HostConsole.output = PrintStream(out, true)
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    ProtocolPair().use { pair ->
      val project = ProjectImpl(sandbox.resolve("App.sln"))
      Disposer.register(launcher.application, project)
      // The project session is built over the front end, but neither session is registered with a
      // session manager here.
      val session = createProjectSession(createAppSession(ClientId("backend"), launcher.application, pair.front), project, null)
      // single fails unless exactly one solutionExtListener entry names this implementation class.
      val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.rdclient.solutionExtListener")
        .single { it.attributes["implementation"] == "com.jetbrains.rider.settings.CodeStyleSettingsModelListener" }
      // The cast is unchecked because the generic parameter is erased at runtime.
      @Suppress("UNCHECKED_CAST")
      val listener = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as SolutionExtListener<CodeStyleSettingsModel>
      val settingsModel = CodeStyleSettingsModel()
      // This binds the listener to the model for the pair's lifetime, so it reacts to the model's
      // dialog property from here on.
      listener.extensionCreated(pair.lifetime, session, settingsModel)

      // the options the formatting of the selection depends on: the wrap limit and the indent style, not the blank lines option
      val wrap = CodeStyleNumericOption("WRAP_LIMIT", 40, 200).apply { id = 1; description = "Hard wrap at"; value.set(120) }
      val indent = CodeStyleStringOption("INDENT_STYLE").apply { id = 2; description = "Indent style"; value.set("spaces") }
      val blankLines = CodeStyleBoolOption("KEEP_BLANK_LINES").apply { id = 3; description = "Keep blank lines"; value.set(true) }
      val model = ConfigureFormattingRdModel(
        "Configure Formatting", null, RdTextRange(0, 12), listOf(CodeStyleSection("Wrapping and indents", listOf(wrap, indent, blankLines))),
        SettingsLayerCollection(listOf(SettingsLayer("Solution team-shared", "App.sln.DotSettings"))), false, false, true, false, false, "")
      // Only options whose ids are in this list are shown.
      model.filteredEntries.set(listOf(1, 2))
      model.saveEnabled.set(true)
      model.previewFormatting.set(true)
      model.onlyShowChanged.set(false)
      var saves = 0
      // Counts the Save signals the dialog sends back.
      model.save.advise(pair.lifetime) { saves++ }

      // the check boxes are controls 1 and 2, the option table 3: row 2, the value column, is the indent style
      HostConsole.input = BufferedReader(StringReader("3 2 1 tabs\nok\n"))
      // invokeAndWait runs the set on the event thread and waits for it. The assertions below rely
      // on the dialog having read its input and closed within this call.
      SwingUtilities.invokeAndWait { settingsModel.configureFormattingDialog.set(model) }

      val text = out.toString()
      assertTrue(text.contains("[Configure Formatting]"), text)
      // Rows print as "index: description | value". The section is row 0 and the options follow
      // from 1.
      assertTrue(text.contains("0: Wrapping and indents |") && text.contains("1: Hard wrap at | 120") && text.contains("2: Indent style | spaces"), text)
      // Id 3 was filtered out, so its description never prints.
      assertFalse(text.contains("Keep blank lines"), text)
      // The settings layer's name is printed in angle brackets.
      assertTrue(text.contains("<Solution team-shared>"), text)
      // The "tabs" typed for row 2's value column was written into the indent option's property.
      assertEquals("tabs", indent.value.valueOrNull)
      // The "ok" line closed the dialog with exactly one Save.
      assertEquals(1, saves)
    }
    launcher.quit()
  }
}
