/*
 * Puts a one-rule naming page into a code style tab on a started host and selects that rule in the
 * tree. It then works through the policy editor's widgets. The inspection check box, found by its
 * bundle text, is clicked, and the rule's policy must then have enableInspection false. Move Down
 * is pressed with the other table's selection cleared, and the rule's prefix must stay unchanged.
 */
package com.jetbrains.rider.settings.naming

import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rider.model.NamingPageContentBase
import com.jetbrains.rider.model.NamingPolicy
import com.jetbrains.rider.model.NamingRule
import com.jetbrains.rider.model.NamingRuleItem
import com.jetbrains.rider.model.NamingStyleKinds
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.codeStyle.RiderCodeStyleTabPanel
import com.jetbrains.rider.settings.startHost
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.nio.file.Path
import javax.swing.JCheckBox
import javax.swing.SwingUtilities

/** The naming page of a code style tab: a rule picked in the tree shows its policy, whose inspection switch the user can turn; moving no rule moves nothing. */
class NamingPolicyEditorTest {
  /**
   * Each test gets its own directory as the host's sandbox.
   */
  @TempDir
  lateinit var sandbox: Path

  /**
   * Flattens the component tree depth-first, starting with this component. Widgets are looked up
   * by type in the result.
   */
  private fun Component.all(): List<Component> = listOf(this) + ((this as? Container)?.components?.flatMap { it.all() } ?: emptyList())

  @Test
  fun `the inspection switch of a picked rule's policy can be turned, and the policy follows`() {
    // The single rule, whose policy has the prefix "_".
    val fields = NamingRuleItem("Fields").apply { policy.set(NamingPolicy(NamingRule(NamingStyleKinds.AaBb, "_", ""), emptyList(), true)) }
    // Page content whose items are fixed to that one rule.
    val content = object : NamingPageContentBase() { override val items = OptProperty(listOf(fields)) }
    val launcher = startHost(sandbox)
    val lifetime = LifetimeDefinition()
    SwingUtilities.invokeAndWait {
      val tab = RiderCodeStyleTabPanel(null, UnknownFileType.INSTANCE, "Naming", lifetime, CodeStyleSettings())
      tab.setContent(content)
      // Collected once, after setContent, so the list holds the widgets built for this page.
      val parts = tab.panel.all()
      // Selecting row 0 picks the rule, which brings its policy into the editor.
      parts.filterIsInstance<CodeStyleTreeTable>().single().setRowSelectionInterval(0, 0)
      val box = parts.filterIsInstance<JCheckBox>().single { it.text == RiderSettingsBundle.message("NamingPolicyEditor.checkbox.enable.inspection") }
      // With a rule picked, the box is enabled and selected.
      assertTrue(box.isEnabled && box.isSelected)
      box.doClick()
      assertEquals(false, fields.policy.valueOrNull?.enableInspection)
      // Move Down with no rule selected moves nothing
      parts.filterIsInstance<com.intellij.ui.table.JBTable>().single { it !is CodeStyleTreeTable }.clearSelection()
      parts.filterIsInstance<javax.swing.JButton>().single { it.text == "Move Down" }.doClick()
      // The prefix still being "_" shows the press changed nothing.
      assertEquals("_", fields.policy.valueOrNull?.rule?.prefix)
    }
    // The lifetime ends before the host quits.
    lifetime.terminate()
    launcher.quit()
  }
}
