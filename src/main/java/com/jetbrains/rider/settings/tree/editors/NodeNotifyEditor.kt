/*
 * Table cell editor for a Severity value. Opening the cell resets the severity chooser, which
 * opens its popup, and returns the chooser's panel. A choice in the popup is written straight into
 * the severity's value; editing then ends and the update callback runs.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.util.ui.AbstractTableCellEditor
import com.jetbrains.rider.model.Severity

import java.awt.Component

import javax.swing.JTable
import javax.swing.event.ChangeEvent

class NodeNotifyEditor : AbstractTableCellEditor() {
    private val enumOptionEditor2 = SeverityEnumOptionEditor()
    private var mySeverity: Severity? = null
    private var onUpdate: () -> Unit = {}

    init {
        enumOptionEditor2.selectedValueNotifyingElement.addChangeListener { applySeverity(this, it) }
    }

    override fun getTableCellEditorComponent(table: JTable, value: Any, isSelected: Boolean, row: Int, column: Int): Component {
        if (value is Severity) {
            mySeverity = value
            // A value that is not a Severity skips reset, so the panel keeps whatever it showed
            // last and mySeverity keeps the earlier severity.
            enumOptionEditor2.reset(value, table, row, column, false, null)
        }

        return enumOptionEditor2.selectedValuePanel
    }

    override fun getCellEditorValue(): Any = enumOptionEditor2.getCurrentValue()

    fun setOnUpdate(onUpdate: () -> Unit) {
        this.onUpdate = onUpdate
    }

    companion object {
        private fun applySeverity(editor: NodeNotifyEditor, event: ChangeEvent) {
            if (editor.mySeverity != null) {
                // cellEditorValue comes from the chooser's getCurrentValue(), which returns an
                // Int; that is why the cast holds.
                editor.mySeverity!!.value.set(editor.cellEditorValue as Int)
                editor.cancelCellEditing()
                editor.onUpdate.invoke()
            }
        }
    }

}
