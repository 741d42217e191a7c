/*
 * Table model that presents dialog.knownOptions as rows with three columns: an override checkbox,
 * the option title and its current value, all read live from dialog.state. The row count follows
 * the size of knownOptions, and only the checkbox writes back, through state.toggle.
 */
package com.jetbrains.rider.diagnostics

import com.jetbrains.rider.settings.RiderSettingsBundle

import javax.swing.table.AbstractTableModel

class RiderConfigureBackendGcDialogTableModelClosure(private val dialog: RiderConfigureBackendGcDialog) : AbstractTableModel() {
    private val columnNames = arrayOf(
        RiderSettingsBundle.message("RiderConfigureBackendGcDialog.columns.override"),
        RiderSettingsBundle.message("RiderConfigureBackendGcDialog.columns.option"),
        RiderSettingsBundle.message("RiderConfigureBackendGcDialog.columns.value"))
    private val columnClass = arrayOf(Boolean::class.java, String::class.java, String::class.java)

    override fun getRowCount(): Int = dialog.knownOptions.size
    override fun getColumnCount(): Int = columnNames.size

    override fun getColumnName(column: Int): String = columnNames[column]

    override fun getColumnClass(columnIndex: Int): Class<*> = columnClass[columnIndex]
    /**
     * Column 0 is always editable, the value column only while the option is overridden
     * (state.has), and the title column never.
     */
    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean {
        return when (columnIndex) {
            0 -> true
            2 -> dialog.state.has(dialog.knownOptions[rowIndex])
            else -> false
        }
    }

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        val option = dialog.knownOptions[rowIndex]
        val value = dialog.state.get(option)
        return when (columnIndex) {
            0 -> dialog.state.has(option)
            1 -> option.title
            // A missing value is shown as "?"; state.get runs for every column even though only
            // column 2 uses its result.
            2 -> value ?: "?"
            else -> throw IndexOutOfBoundsException("columnIndex")
        }
    }

    override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
        // Rows out of range are ignored. Only column 0 changes state: aValue true turns the
        // override on and any other value turns it off, so edits to the value column are not
        // stored here.
        if (rowIndex < 0 || rowIndex >= dialog.knownOptions.size) return
        if (columnIndex == 0) dialog.state.toggle(dialog.knownOptions[rowIndex], aValue == true)
    }
}
