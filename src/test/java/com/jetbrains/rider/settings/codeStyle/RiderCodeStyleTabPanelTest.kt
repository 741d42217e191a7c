/*
 * Builds a code style tab on the event thread and checks two states. With no content there is no
 * option tree. After setContent, the backend's options appear as a tree table alongside a text
 * area holding the preview. Edits made through the table's cells must be written back into the
 * option properties. A later change of the preview text must show in the text area. The tab is
 * disposed before the lifetime it was given is terminated.
 */
package com.jetbrains.rider.settings.codeStyle

import com.intellij.openapi.fileTypes.UnknownFileType
import com.intellij.openapi.util.Disposer
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Component
import java.awt.Container
import javax.swing.JTextArea
import javax.swing.SwingUtilities

/** A tab of the code style page: loading until the backend's page comes, then its option tree over the preview, edited into the options. */
class RiderCodeStyleTabPanelTest {
  /**
   * Depth-first search that returns this component if it is an instance of type. Otherwise it
   * returns the first match among the descendants, or null.
   */
  private fun <T> Component.find(type: Class<T>): T? =
    if (type.isInstance(this)) type.cast(this) else (this as? Container)?.components?.firstNotNullOfOrNull { it.find(type) }

  @Test
  fun `the backend's page shows as its option tree and preview, and an edit reaches the option`() {
    // An enum option with two choices, where value 0 selects "Next line".
    val braces = CodeStyleEnumOption("BRACES", listOf(EnumWithValue(0, "Next line"), EnumWithValue(1, "End of line"))).apply {
      description = "Braces"; value.set(0)
    }
    val space = CodeStyleBoolOption("SPACE_BEFORE_PAREN").apply { description = "Space before parentheses"; value.set(false) }
    val content = CodeStylePageContent(listOf(CodeStyleGroupOption("LAYOUT", listOf(braces, space)).apply { description = "Layout" }))
    content.preview.text.set("class A {\n}")
    // This lifetime is handed to the tab and terminated only after the event-thread block ends.
    val lifetime = LifetimeDefinition()
    // Swing components are created and queried on the event dispatch thread, and invokeAndWait
    // waits for the block to finish.
    SwingUtilities.invokeAndWait {
      val tab = RiderCodeStyleTabPanel(null, UnknownFileType.INSTANCE, "Braces Layout", lifetime, CodeStyleSettings())
      // Before content arrives, the tab holds no tree table.
      assertEquals(null, tab.panel.find(CodeStyleTreeTable::class.java))

      tab.setContent(content)
      val table = tab.panel.find(CodeStyleTreeTable::class.java)!!
      // Rows run from the group to its options in order: 0 Layout, 1 Braces, 2 Space before
      // parentheses. Column 0 holds descriptions and column 1 holds values.
      assertEquals(listOf("Layout", "Braces", "Space before parentheses"), (0 until table.rowCount).map { table.getValueAt(it, 0).toString() })
      // Row 1's value cell holds the EnumWithValue for 0, presented as "Next line".
      assertEquals("Next line", (table.getValueAt(1, 1) as EnumWithValue).presentation)
      assertEquals("class A {\n}", tab.panel.find(JTextArea::class.java)!!.text)

      // Row 2, column 1 is the boolean option's value cell.
      assertTrue(table.isCellEditable(2, 1))
      // Setting cells writes straight into the options: true into the flag, and the choice with
      // value 1 into the enum.
      table.setValueAt(true, 2, 1)
      table.setValueAt(EnumWithValue(1, "End of line"), 1, 1)
      assertEquals(true, space.value.valueOrNull)
      assertEquals(1, braces.value.valueOrNull)
      // the backend's preview of the edited options
      content.preview.text.set("class A\n{\n}")
      // The text area keeps following the preview property after setContent.
      assertEquals("class A\n{\n}", tab.panel.find(JTextArea::class.java)!!.text)
      // The tab is disposed here, while the lifetime is still alive.
      Disposer.dispose(tab)
    }
    lifetime.terminate()
  }
}
