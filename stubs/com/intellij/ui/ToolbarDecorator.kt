// Stand-in for the host platform's ToolbarDecorator: a table with a row of buttons (add, remove, move up, move down)
// above it; a button is enabled while its updater allows it, and the updaters are asked again after each press.
package com.intellij.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JTable

class ToolbarDecorator private constructor(private val table: JTable) {
  private class Entry(val text: String, val runnable: AnActionButtonRunnable, var updater: ((AnActionEvent) -> Boolean)? = null)

  private val entries = LinkedHashMap<String, Entry>()

  fun setAddAction(action: AnActionButtonRunnable) = apply { entries["add"] = Entry("Add", action) }
  fun setAddActionUpdater(updater: (AnActionEvent) -> Boolean) = apply { entries["add"]?.updater = updater }
  fun setRemoveAction(action: AnActionButtonRunnable) = apply { entries["remove"] = Entry("Remove", action) }
  fun setRemoveActionUpdater(updater: (AnActionEvent) -> Boolean) = apply { entries["remove"]?.updater = updater }
  fun setMoveUpAction(action: AnActionButtonRunnable) = apply { entries["up"] = Entry("Move Up", action) }
  fun setMoveDownAction(action: AnActionButtonRunnable) = apply { entries["down"] = Entry("Move Down", action) }

  fun createPanel(): JPanel {
    val panel = JPanel(BorderLayout())
    val buttons = JPanel(FlowLayout(FlowLayout.LEFT))
    val event = AnActionEvent.createFromDataContext("ToolbarDecorator", com.intellij.openapi.actionSystem.Presentation(), DataContext { null })
    val made = entries.values.map { entry ->
      val action = object : AnActionButton(entry.text) {
        override fun actionPerformed(e: AnActionEvent) = entry.runnable.run(this)
      }
      entry to JButton(entry.text).apply { addActionListener { action.actionPerformed(event) } }
    }
    // A button lacking an updater stays enabled here, whereas the platform disables remove with
    // nothing selected and the move buttons at the table's ends.
    fun update() = made.forEach { (entry, button) -> button.isEnabled = entry.updater?.invoke(event) ?: true }
    made.forEach { (_, button) -> button.addActionListener { update() }; buttons.add(button) }
    table.selectionModel.addListSelectionListener { update() }
    update()
    panel.add(buttons, BorderLayout.NORTH)
    // Unlike the platform, no scroll pane wraps the table, so its header is not shown.
    panel.add(table, BorderLayout.CENTER)
    return panel
  }

  companion object {
    @JvmStatic
    fun createDecorator(table: JTable): ToolbarDecorator = ToolbarDecorator(table)
  }
}
