/*
 * Sets up the back side of a protocol pair to answer the settings dialog. Whenever a dialog
 * appears and loads page CSharpBraces, its body is filled with one group that holds an enum option
 * and a numeric option. The panel is built on the Swing thread after
 * SettingsViewModelHost.getOrCreate. The test waits for the tree table to fill, reads its rows,
 * edits the enum cell, and waits for the backend's own option object to change.
 */
package com.jetbrains.rider.settings

import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.model.OptionsPageInfo
import com.jetbrains.rider.model.PageId
import com.jetbrains.rider.model.settingsViewModel
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities

/** The code style page asks the open settings dialog's backend for its pages and shows each as a tab of options that the backend's copies follow. */
class RiderCodeStyleMainPanelTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * A depth-first search of the component tree: it returns the component itself when it matches,
   * otherwise the first match among its children, or null.
   */
  private fun <T> Component.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this) else (this as? Container)?.components?.firstNotNullOfOrNull { it.find(type) }

  @Test
  fun `a backend code style page comes over the wire as a tab, and an edit in it reaches the backend`() {
    val launcher = startHost(sandbox)
    ProtocolPair().use { pair ->
      val project = launcher.projectOver(pair.front, sandbox.resolve("App.sln"))
      // The enum starts at value 0, Next line, and the edit below moves it to 1.
      val braces = CodeStyleEnumOption("BRACES", listOf(EnumWithValue(0, "Next line"), EnumWithValue(1, "End of line"))).apply {
        description = "Braces"; value.set(0)
      }
      val wrap = CodeStyleNumericOption("WRAP_LIMIT", 40, 200).apply { description = "Hard wrap at"; value.set(120) }
      val content = CodeStylePageContent(listOf(CodeStyleGroupOption("LAYOUT", listOf(braces, wrap)).apply { description = "Layout" }))
      // Queued on the back scheduler; view runs for each page already loaded and for each one
      // added later, and only CSharpBraces gets a body.
      pair.back.scheduler.queue {
        pair.back.settingsViewModel.optionsDialog.advise(pair.lifetime) { dialog ->
          dialog.loadedPages.view(pair.lifetime) { _, (id, page) ->
            if (id == PageId("CSharpBraces")) page.body.set(OptionsPageInfo(content))
          }
        }
      }
      // The panel is built only after the back model is bound, so the advise above is already in
      // place.
      awaitTrue("the backend's model") { pair.back.settingsViewModel.isBound }

      lateinit var panel: RiderCodeStyleMainPanel
      SwingUtilities.invokeAndWait {
        // getOrCreate runs first on the Swing thread, before the panel is built.
        SettingsViewModelHost.getOrCreate(project)
        // Maps the page id to its tab title, and the first tab must carry that title.
        val settings = RiderCodeStyleSettings(mapOf("CSharpBraces" to "Braces Layout"))
        panel = RiderCodeStyleMainPanel(null, settings, settings)
        assertEquals("Braces Layout", panel.panel.find(JTabbedPane::class.java)!!.getTitleAt(0))
      }
      // Three rows means the group and its two options; the tree fills only after the page body
      // comes over the wire.
      awaitTrue("the page's option tree") { panel.panel.find(CodeStyleTreeTable::class.java)?.rowCount == 3 }
      val table = panel.panel.find(CodeStyleTreeTable::class.java)!!
      SwingUtilities.invokeAndWait {
        assertEquals(listOf("Layout", "Braces", "Hard wrap at"), (0 until table.rowCount).map { table.getValueAt(it, 0).toString() })
        // Row 1, column 1 holds the enum value, and its text shows the backend's starting value 0.
        assertEquals("Next line", (table.getValueAt(1, 1) as EnumWithValue).presentation)
        table.setValueAt(EnumWithValue(1, "End of line"), 1, 1)
      }
      // The table edit is seen in braces itself, the option object the back side created.
      awaitTrue("the edit on the backend") { braces.value.valueOrNull == 1 }
      // The host's dialog is cancelled and the panel disposed, both on the Swing thread, before
      // the pair closes.
      SwingUtilities.invokeAndWait { SettingsViewModelHost.currentInstance?.cancel(); panel.dispose() }
    }
    launcher.quit()
  }
}
