/*
 * Checks settings sync in both directions over an in-process protocol pair. A host is launched in
 * unit-test mode and given an app session and a project built from the descriptor's project parts.
 * The synchronizer's post-startup activity is then looked up by its registered implementation
 * class and run. The front end must push its settings into the backend's settings model: the
 * protocol storage, right margin, line separator and BOM flag. Values the backend later sets on
 * its typing options must land in CodeInsightSettings.
 */
package com.jetbrains.rider.settings

import com.intellij.codeInsight.CodeInsightSettings
import com.intellij.codeInsight.editorActions.SmartBackspaceMode
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.BooleanValue
import com.jetbrains.rd.ide.model.IntegerValue
import com.jetbrains.rd.ide.model.LineSeparatorKind
import com.jetbrains.rd.ide.model.SmartBackspaceKind
import com.jetbrains.rd.ide.model.StringValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

class SettingsSynchronizerTest {
  /**
   * JUnit injects a fresh temporary directory for each test, and the host's config and system
   * folders are placed inside it.
   */
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the start-up activity sends the front end's settings and takes the backend's typing options`() {
    // These properties are set before the launcher is created, so the host resolves its config and
    // system directories under the sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    // "update" starts no backend process: the test's protocol pair plays the backend.
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    // use closes the pair when the block exits, and that happens before the launcher quits.
    ProtocolPair().use { pair ->
      val appSession = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
      ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
      // The project is a child of the application, so it is disposed with it. Its descriptor parts
      // are registered before the project session is built on the app session.
      val project = ProjectImpl(sandbox.resolve("App.sln"))
      Disposer.register(launcher.application, project)
      launcher.descriptor.registerProjectParts(project)
      ClientProjectSessionsManager.getInstance(project).registerSession(project, createProjectSession(appSession, project, null))
      // This is the backend side of the generated settings model, which the assertions read.
      val backend = pair.back.settingsModel

      // the activity as the descriptor registers it (the host runs every postStartupActivity on opening a project)
      val entry = ExtensionsAreaImpl.of(launcher.application).entries("com.intellij.postStartupActivity")
        .single { it.attributes["implementation"] == SettingsSynchronizer.StartActivity::class.java.name }
      // The class is loaded by the name found in the extension's attributes, and the application
      // creates the instance.
      val activity = launcher.application.instantiate(Class.forName(entry.attributes["implementation"])) as ProjectActivity
      // execute is a suspend function, so runBlocking blocks until it returns. Values may still be
      // travelling over the protocol afterwards, which is why the checks below poll.
      runBlocking { activity.execute(project) }

      // awaitTrue polls until at least 17 storage entries have arrived. The separator travels in
      // its own property, so it is checked separately.
      awaitTrue("settings on the backend's side") { backend.protocolStorage.size >= 17 && backend.lineSeparator.valueOrNull != null }
      // Each key is built by key(...) from a slash-separated settings path. The expected values
      // are the front end's settings in a fresh sandbox config.
      assertEquals(BooleanValue(true), backend.protocolStorage[key("CodeInspection/Highlighting/HighlightUsages")])
      assertEquals(IntegerValue(1000), backend.protocolStorage[key("CodeEditing/Intellisense/ParameterInfo/AutopopupDelay")])
      assertEquals(StringValue("Both"), backend.protocolStorage[key("CodeEditing/Intellisense/CodeCompletion/ParenthesesInsertType")])
      assertEquals(StringValue("@formatter:off"), backend.protocolStorage[key("CodeStyle/CodeFormatting/CommonFormatter/FORMATTER_OFF_TAG")])
      assertEquals(BooleanValue(false), backend.protocolStorage[key("CodeStyle/EditorConfig/EnableEditorConfigSupport")])
      assertEquals(120, backend.rightMargin.valueOrNull)
      // Both sides go through the same asLineSeparatorValue mapping, so this holds on any
      // platform.
      assertEquals(System.lineSeparator().asLineSeparatorValue(), backend.lineSeparator.valueOrNull)
      assertEquals(true, backend.noBomForNewFiles.valueOrNull)

      // Writes to the backend's model are queued on its scheduler, so they happen on that side's
      // thread. From there they travel to the front end.
      pair.back.scheduler.queue { backend.insertPairBracket.set(false); backend.smartBackspace.set(SmartBackspaceKind.OFF) }
      // The front end applies them asynchronously, so each value is polled rather than checked
      // once.
      awaitTrue("typing options from the backend") { !CodeInsightSettings.getInstance().AUTOINSERT_PAIR_BRACKET }
      awaitTrue("smart backspace from the backend") { CodeInsightSettings.getInstance().backspaceMode == SmartBackspaceMode.OFF }
      // This is a pure mapping check: "\r\n" maps to CRLF, whatever separator the host itself used
      // above.
      assertEquals(LineSeparatorKind.CRLF, "\r\n".asLineSeparatorValue())
    }
    launcher.quit()
  }
}
