/*
 * Both tests open a project over the front side of a protocol pair, and the back side watches for
 * each dialog the settings view model opens. The first test shows the folding page twice with
 * scripted input. It toggles item 1 and saves, then toggles it and cancels, and counts the
 * dialogs, saves and cancels. The second test registers an extra project configurable and has the
 * backend offer two layers. It answers 4 and expects the page to be saved to the team-shared
 * layer. Each time, the input is set before showSettingsDialog is called on the Swing thread.
 */
package com.jetbrains.rider.settings

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.settingsViewModel
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.model.SettingsLayerCollection
import com.jetbrains.rider.settings.foldings.impl.RiderDefaultCodeFoldingSettings
import com.jetbrains.rider.settings.simple.TestSimplePage
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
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
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities

class RiderSettingsDialogTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the settings dialog applies the pages and tells the backend to save, or to cancel`() {
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = startHost(sandbox)
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      val saves = AtomicInteger()
      val cancels = AtomicInteger()
      val dialogs = AtomicInteger()
      // Queued on the back scheduler; each new dialog gets its save and cancel signals counted.
      pair.back.scheduler.queue {
        pair.back.settingsViewModel.optionsDialog.advise(pair.lifetime) { dialog ->
          dialogs.incrementAndGet()
          dialog.save.advise(pair.lifetime) { saves.incrementAndGet() }
          dialog.cancel.advise(pair.lifetime) { cancels.incrementAndGet() }
        }
      }
      // The dialog is shown only once the back model is bound, so the advise above is already in
      // place.
      awaitTrue("the backend's model") { pair.back.settingsViewModel.isBound }

      // #region blocks off, then Save
      HostConsole.input = BufferedReader(StringReader("1\nok\n"))
      // The dialog is shown on the Swing thread, and the save count is polled afterwards.
      SwingUtilities.invokeAndWait { ShowSettingsUtil.getInstance().showSettingsDialog(project, "editor.preferences.folding") }
      awaitTrue("save on the backend: dialogs=${dialogs.get()} $out") { saves.get() == 1 }
      // The front's own setting is off after ok.
      assertFalse(RiderDefaultCodeFoldingSettings.getInstance().collapseRegions)
      val text = out.toString()
      assertTrue(text.contains("<&Save>"), text)
      assertTrue(text.contains("[x] #region blocks"), text)

      // The same toggle, but cancelled, so collapseRegions must stay off as it was saved.
      HostConsole.input = BufferedReader(StringReader("1\ncancel\n"))
      SwingUtilities.invokeAndWait { ShowSettingsUtil.getInstance().showSettingsDialog(project, "editor.preferences.folding") }
      awaitTrue("cancel on the backend") { cancels.get() == 1 }
      assertFalse(RiderDefaultCodeFoldingSettings.getInstance().collapseRegions)
      // The short pause lets late events arrive before counting: two dialogs, one save and one
      // cancel, so neither dialog sent both.
      Thread.sleep(100)
      assertEquals(2, dialogs.get())
      assertEquals(1, saves.get())
      assertEquals(1, cancels.get())
    }
    launcher.quit()
  }

  @Test
  fun `Save's option for a layer the backend lists saves a backend page to that layer`() {
    val out = ByteArrayOutputStream()
    HostConsole.output = PrintStream(out, true)
    val launcher = startHost(sandbox)
    // Adds a simple page as a project configurable under the id test.simple.page, which the dialog
    // below opens.
    ExtensionsAreaImpl.of(ApplicationManager.getApplication()).registerExtension("com.intellij.projectConfigurable", ExtensionsAreaImpl.Entry(
      mapOf("instance" to TestSimplePage::class.java.name, "id" to "test.simple.page", "displayName" to "Simple page"), null))
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      val savedTo = java.util.concurrent.CopyOnWriteArrayList<String>()
      pair.back.scheduler.queue {
        pair.back.settingsViewModel.optionsDialog.advise(pair.lifetime) { dialog ->
          dialog.saveTo.advise(pair.lifetime) { savedTo += it.displayName }
          // Two layers; the display name of the second is what saveTo is expected to report.
          dialog.settingsLayerCollection.set(SettingsLayerCollection(listOf(SettingsLayer("This computer", "global"), SettingsLayer("Team-shared", "App.sln.DotSettings"))))
        }
      }
      awaitTrue("the backend's model") { pair.back.settingsViewModel.isBound }
      // The host is created ahead of the dialog so the layers can be awaited before it is shown.
      SwingUtilities.invokeAndWait { SettingsViewModelHost.getOrCreate(project) }
      // Polls until the current dialog model carries the layer list the back side set.
      awaitTrue("the layers") { SettingsViewModelHost.currentInstance!!.currentDialog.valueOrNull?.settingsLayerCollection?.valueOrNull != null }

      // The single answer 4 must lead to saveTo with Team-shared, as the wait below checks; no ok
      // follows.
      HostConsole.input = BufferedReader(StringReader("4\n"))
      SwingUtilities.invokeAndWait { ShowSettingsUtil.getInstance().showSettingsDialog(project, "test.simple.page") }
      awaitTrue("save to the layer on the backend: $out") { savedTo == listOf("Team-shared") }
      // After saving to a layer, the host must no longer report the dialog as open.
      assertFalse(SettingsViewModelHost.currentInstance?.isDialogOpen() == true)
    }
    launcher.quit()
  }
}
