// Stand-in for the host's drawing of a dialog's Swing content: in this headless host the content is printed
// as text (a tabbed pane as its tabs and the selected one), each control it can edit numbered, and edited by number from a typed line.
package com.intellij.openapi.ui

import java.awt.Component
import java.awt.Container
import java.io.PrintStream
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JToggleButton
import javax.swing.border.TitledBorder
import javax.swing.text.JTextComponent

class ConsoleForm(private val root: Component) {
  private val controls = ArrayList<Any>()

  fun print(out: PrintStream) {
    controls.clear()
    print(out, root, "")
  }

  private fun print(out: PrintStream, component: Component, indent: String) {
    var inner = indent
    ((component as? JComponent)?.border as? TitledBorder)?.let {
      out.println("$indent${it.title}")
      inner = "$indent  "
    }
    val state = if (component.isEnabled) "" else " (disabled)"
    when (component) {
      is JToggleButton -> { controls += component; out.println("$inner${controls.size}) [${if (component.isSelected) "x" else " "}] ${component.text}$state") }
      is AbstractButton -> {
        controls += component
        out.println("$inner${controls.size}) <${component.text}>$state")
        @Suppress("UNCHECKED_CAST")
        (component.getClientProperty("JBOptionButton.options") as Array<javax.swing.Action>?)?.forEach {
          controls += it
          out.println("$inner${controls.size}) <${it.getValue(javax.swing.Action.NAME)}>${if (it.isEnabled) "" else " (disabled)"}")
        }
      }
      is JTextComponent -> { controls += component; out.println("$inner${controls.size}) \"${component.text}\"$state") }
      is JComboBox<*> -> {
        controls += component
        val items = (0 until component.itemCount).joinToString(", ") { "$it=${shownItem(component, component.getItemAt(it))}" }
        out.println("$inner${controls.size}) ${shownItem(component, component.selectedItem)} of {$items}$state")
      }
      is javax.swing.JTable -> {
        controls += component
        out.println("$inner${controls.size}) table (edit: ${controls.size} <row> <column> <value>)$state")
        for (row in 0 until component.rowCount) {
          out.println("$inner  $row: " + (0 until component.columnCount).joinToString(" | ") { cellText(component, row, it) })
        }
      }
      is com.intellij.ui.CheckboxTreeBase -> {
        controls += component
        out.println("$inner${controls.size}) tree (check or uncheck: ${controls.size} <row>)$state")
        for (row in 0 until component.rowCount) {
          val path = component.getPathForRow(row)
          val node = path.lastPathComponent
          val shown = component.cellRenderer.getTreeCellRendererComponent(component, node, false, false, false, row, false)
          val text = (shown as? com.intellij.ui.CheckboxTree.CheckboxTreeCellRenderer)?.textRenderer?.toString() ?: node.toString()
          val mark = (node as? com.intellij.ui.CheckedTreeNode)?.let { if (it.isChecked) "[x] " else "[ ] " } ?: ""
          out.println("$inner  $row: ${"  ".repeat(path.pathCount - 2)}$mark$text")
        }
      }
      // the tabs' titles (the selected one in brackets), then the selected tab
      is javax.swing.JTabbedPane -> {
        controls += component
        out.println("$inner${controls.size}) tabs: " + (0 until component.tabCount).joinToString(", ") { if (it == component.selectedIndex) "$it=[${component.getTitleAt(it)}]" else "$it=${component.getTitleAt(it)}" } + state)
        component.selectedComponent?.let { print(out, it, "$inner  ") }
      }
      is JLabel -> if (!component.text.isNullOrEmpty()) out.println("$inner${component.text}")
      is javax.swing.JList<*> -> for (i in 0 until component.model.size) out.println("$inner  ${component.model.getElementAt(i)}")
      // a scroll bar's arrow buttons are not the dialog's controls
      is javax.swing.JScrollBar -> {}
      is Container -> for (child in component.components) if (child.isVisible) print(out, child, inner)
    }
  }

  /** The control a cell editor's component edits with: itself, or the first spinner, combo box or text field in it. */
  private fun editableIn(component: Component): Component? = when (component) {
    is javax.swing.JSpinner, is JComboBox<*>, is JTextComponent -> component
    is Container -> component.components.firstNotNullOfOrNull { editableIn(it) }
    else -> null
  }

  /** A combo box's item as the combo box's renderer draws it: the label's text; else the item. */
  private fun shownItem(combo: JComboBox<*>, item: Any?): String {
    @Suppress("UNCHECKED_CAST")
    val renderer = combo.renderer as javax.swing.ListCellRenderer<Any?>?
    return (renderer?.getListCellRendererComponent(javax.swing.JList<Any?>(), item, -1, false, false) as? JLabel)?.text ?: item.toString()
  }

  /** What a cell renderer's component shows: a label's text, a combo box's item, a spinner's text, those of a panel's parts. */
  private fun shownText(shown: Component): String? = when (shown) {
    is JLabel -> shown.text
    is JComboBox<*> -> shownItem(shown, shown.selectedItem)
    is javax.swing.JSpinner -> (shown.editor as? javax.swing.JSpinner.DefaultEditor)?.textField?.text ?: shown.value.toString()
    is Container -> shown.components.mapNotNull(::shownText).takeIf { it.isNotEmpty() }?.joinToString(" ")
    else -> null
  }

  /** A table cell as its renderer draws it; else the cell's value. */
  private fun cellText(table: javax.swing.JTable, row: Int, column: Int): String {
    val value = table.getValueAt(row, column)
    val shown = table.getCellRenderer(row, column).getTableCellRendererComponent(table, value, false, false, row, column)
    return shown?.let(::shownText) ?: value?.toString() ?: ""
  }

  /** Edits control number n from "n [value]": a checkbox toggles, a button is pressed, a text field takes the value, a combo box the item index, a tabbed pane the tab index. */
  fun edit(line: String): String {
    val parts = line.split(Regex("\\s+"), limit = 2)
    val control = parts[0].toIntOrNull()?.let { controls.getOrNull(it - 1) } ?: return "No control ${parts[0]}"
    if (control is javax.swing.Action) {
      if (!control.isEnabled) return "Control ${parts[0]} is disabled"
      control.actionPerformed(java.awt.event.ActionEvent(root, java.awt.event.ActionEvent.ACTION_PERFORMED, "option"))
      return "Pressed ${control.getValue(javax.swing.Action.NAME)}"
    }
    control as Component
    if (!control.isEnabled) return "Control ${parts[0]} is disabled"
    val value = parts.getOrElse(1) { "" }
    when (control) {
      is AbstractButton -> {
        control.doClick(0)
        if (control !is JToggleButton) return "Pressed ${control.text}"
      }
      is JTextComponent -> control.text = value
      is com.intellij.ui.CheckboxTreeBase -> {
        val row = value.toIntOrNull() ?: return "Give the row"
        val node = control.getPathForRow(row)?.lastPathComponent as? com.intellij.ui.CheckedTreeNode ?: return "Row $row has no check box"
        if (!node.isEnabled) return "Row $row is disabled"
        // the row is selected too, as a click on it would
        control.setSelectionRow(row)
        control.setNodeState(node, !node.isChecked)
      }
      is JComboBox<*> -> control.selectedIndex = value.toIntOrNull() ?: return "Give the item's index"
      is javax.swing.JTabbedPane -> control.selectedIndex = value.toIntOrNull()?.takeIf { it in 0 until control.tabCount } ?: return "Give the tab's index"
      is javax.swing.JTable -> {
        val cell = value.split(Regex("\\s+"), limit = 3)
        val row = cell.getOrNull(0)?.toIntOrNull() ?: return "Give the row, the column and the value"
        val column = cell.getOrNull(1)?.toIntOrNull() ?: return "Give the row, the column and the value"
        if (row !in 0 until control.rowCount || column !in 0 until control.columnCount) return "No cell $row $column"
        val text = cell.getOrElse(2) { "" }
        // a click (no value) on a cell that can't be edited selects its row, as a click there does
        if (!control.isCellEditable(row, column) && text.isEmpty()) return "Selected row $row".also { control.setRowSelectionInterval(row, row) }
        if (!control.isCellEditable(row, column)) return "Cell $row $column can't be edited"
        val isBoolean = control.getColumnClass(column).let { it == java.lang.Boolean::class.java || it == java.lang.Boolean.TYPE }
        // no value for a cell whose editor has no field to type in is a click on it: the table edits the cell until its editor
        // (a chooser it opens as a popup, worked with `popup ...`) stops or cancels
        if (!isBoolean && text.isEmpty() && control.editCellAt(row, column)) {
          if (editableIn(control.editorComponent) == null) return "Editing cell $row $column"
          control.removeEditor()
        }
        // a value given to the cell's own editor, as a user edits it, gives the value the editor makes of it: a text field
        // takes the text, a spinner the number typed into it (its formatter checks it), a combo box the item (its index or text)
        val editor = control.getCellEditor(row, column)
        val input = editor?.getTableCellEditorComponent(control, control.getValueAt(row, column), true, row, column)?.let(::editableIn)
        if (!isBoolean && input != null) {
          when (input) {
            is javax.swing.JSpinner -> with((input.editor as javax.swing.JSpinner.DefaultEditor).textField) {
              this.text = text
              try {
                commitEdit()
              } catch (_: java.text.ParseException) {
                return "$text is not a value of cell $row $column"
              }
            }
            is JComboBox<*> -> input.selectedIndex = text.toIntOrNull()?.takeIf { it in 0 until input.itemCount }
              ?: (0 until input.itemCount).firstOrNull { input.getItemAt(it).toString() == text } ?: return "No item $text in cell $row $column"
            is JTextComponent -> input.text = text
          }
          if (editor.stopCellEditing()) control.setValueAt(editor.cellEditorValue, row, column)
        }
        else try {
          control.setValueAt(if (isBoolean) text.toBoolean() else text, row, column)
        } catch (_: ClassCastException) {
          // a cell chosen from a list takes no typed text: a click on it (no value) opens its chooser
          return "$text is not a value of cell $row $column"
        }
      }
    }
    val out = java.io.ByteArrayOutputStream()
    PrintStream(out, true).use { print(it) }
    return out.toString().trimEnd()
  }
}
