/*
 * Builds a code-style page with one group holding an enum and a bool option, plus a numeric option
 * outside the group, and checks the tree table made from it. Rows list the group and then its
 * children in page order, and the numeric option follows them. Values written through the table's
 * setValueAt land in each option's own value property. Selecting a row publishes that option's id
 * to the page's selectedOption. The table is made on the Swing event thread, and the lifetime and
 * parent disposable it was given are released afterwards.
 */
package com.jetbrains.rider.settings.tree

import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.model.RdColor
import com.jetbrains.rider.model.Severity
import com.jetbrains.rider.model.SeverityElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.SwingUtilities

/** The backend's code-style options shown as a tree table: rows per option under its group, values edited in place into the option models. */
class CodeStyleTreeFactoryTest {
  @Test
  fun `a page's options become rows whose values are edited into the options, with a severity column when an option has one`() {
    // The enum option stores the id of the chosen EnumWithValue. Id 0 is "Next line", so the later
    // edit to id 1 must read back as 1.
    val braces = CodeStyleEnumOption("BRACES", listOf(EnumWithValue(0, "Next line"), EnumWithValue(1, "End of line"))).apply {
      description = "Braces"; value.set(0)
    }
    val spaces = CodeStyleBoolOption("SPACE_BEFORE_PAREN").apply { description = "Space before parentheses"; value.set(false) }
    val width = CodeStyleNumericOption("WRAP_LIMIT", 40, 200).apply {
      description = "Hard wrap at"; value.set(120); isEnabled.set(false)
      // This option is disabled and carries a severity. Its value cell is expected to be
      // read-only, and the severity is what the third column is there for.
      severity = Severity(listOf(SeverityElement(EnumWithValue(1, "Warning"), RdColor(255, 128, 0, 255))), true).apply { value.set(1) }
    }
    val content = CodeStylePageContent(listOf(CodeStyleGroupOption("LAYOUT", listOf(braces, spaces)).apply { description = "Layout" }, width))
    val lifetime = LifetimeDefinition()
    val parent = Disposer.newDisposable()
    SwingUtilities.invokeAndWait {
      val table = CodeStyleTreeFactory(parent).createTree(content, lifetime)
      assertEquals(3, table.columnCount)
      // Each row is named by the string form of its tree node, so the group's description appears
      // alongside the option descriptions.
      val rows = (0 until table.rowCount).map { table.tree.getPathForRow(it).lastPathComponent.toString() }
      assertEquals(listOf("Layout", "Braces", "Space before parentheses", "Hard wrap at"), rows)

      assertEquals("Next line", (table.getValueAt(1, 1) as EnumWithValue).presentation)
      // Row 0 is the group itself, which has no value to edit.
      assertFalse(table.isCellEditable(0, 1))
      table.setValueAt(EnumWithValue(1, "End of line"), 1, 1)
      table.setValueAt(true, 2, 1)
      assertEquals(1, braces.value.valueOrNull)
      assertTrue(spaces.value.valueOrNull!!)
      assertFalse(table.isCellEditable(3, 1))

      // The selection is the bool option's row (row 2), so its id becomes the page's selected
      // option.
      table.selectionModel.setSelectionInterval(2, 2)
      assertEquals("SPACE_BEFORE_PAREN", content.selectedOption.valueOrNull)
    }
    lifetime.terminate()
    Disposer.dispose(parent)
  }
}
