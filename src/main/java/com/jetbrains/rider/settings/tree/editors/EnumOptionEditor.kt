/*
 * Base for editors that let the user pick one element from a popup list for an option of type
 * TSource. reset styles the selected-value panel, then asks the subclass for the current value,
 * the list entries and the panel contents. It then opens a list popup just under the edited cell.
 * Choosing an item turns the list selection back into a TElement, stores it and refreshes the
 * panel. Listeners learn of the choice only through selectedValueNotifyingElement, whose checked
 * state flips on every choice and has no meaning of its own.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBList
import com.jetbrains.rider.settings.tree.renderers.Common
import com.jetbrains.rider.settings.tree.renderers.EnumRenderer

import java.awt.Point

import javax.swing.DefaultListModel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.ListCellRenderer

abstract class EnumOptionEditor<TSource, TElement> {
    private val panel:JPanel = JPanel()
    /**
     * Shared by every reset: it is emptied, refilled by fillModel and then handed to the list.
     */
    val model: DefaultListModel<TElement> = DefaultListModel<TElement>()

    var list:JBList<TElement> = JBList()

    /**
     * Serves only as an event source: applySelectedItem inverts its selection so that its change
     * listeners fire.
     */
    val selectedValueNotifyingElement = JBCheckBox()
    val selectedValuePanel = EnumRenderer()

    init {
        panel.add(list)

    }

    abstract fun getSelectedValue(): TElement
    abstract fun setSelectedValue(value: TElement)

    fun reset(option: TSource, table: JTable, row: Int, column: Int, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
        if (isHighlighted)
            selectedValuePanel.background = Common.Resources.highlightedBackgroundColor
        selectedValuePanel.toolTipText = tooltip

        // The order is: clear the old entries, store the option's current value, then fill.
        // fillModel therefore runs with the selection already set for this option.
        model.removeAllElements()
        setSelectedValue(getCurrentValue(option))
        fillModel(option)
        customizeSelectedValuePanel(option)

        list.model = model

        // The popup opens right below the edited cell
        val rectangle = table.getCellRect(row, column, true)
        // Adding one row height moves the anchor to the bottom edge of the cell; for example, a
        // cell at y=40 with rowHeight 24 anchors the popup at y=64.
        val point = Point(rectangle.x, rectangle.y + table.rowHeight)
        val relativePoint = RelativePoint(table, point)
        list.cellRenderer = getListCellRenderer()

        JBPopupFactory.getInstance()
                .createListPopupBuilder(list)
                .setItemChoosenCallback { applySelectedItem(this, option) }
                .disableSurrenderFocusOnKeystroke(table)
                .setMinSize(selectedValuePanel.size)
                .createPopup()
                .apply {
                    // A listener is attached to every new popup, because each reset builds a fresh
                    // popup.
                    this.addListener(EnumOptionEditorResetListenerClosure(table))
                }.show(relativePoint)

    }

    protected abstract fun fillModel(option: TSource)

    protected abstract fun getCurrentValue(option: TSource): TElement

    protected abstract fun getPresentation(option: TSource, currentValue: TElement): String

    protected abstract fun customizeSelectedValuePanel(option: TSource)

    protected abstract fun convertSelectedValue(valueRaw: Any?): TElement

    abstract fun getCurrentValue(): Int

    protected abstract fun getListCellRenderer(): ListCellRenderer<Any?>

    companion object {
        // Runs when the user picks a popup item. list.selectedValue may be null, which is why
        // convertSelectedValue accepts Any?.
        private fun <TSource, TElement> applySelectedItem(editor: EnumOptionEditor<TSource, TElement>, o: TSource) {
            editor.setSelectedValue(editor.convertSelectedValue(editor.list.selectedValue))
            editor.customizeSelectedValuePanel(o)
            // Toggling the checkbox notifies its change listeners about the new selection
            editor.selectedValueNotifyingElement.isSelected = !editor.selectedValueNotifyingElement.isSelected
        }
    }
}
