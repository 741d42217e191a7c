/*
 * Builds a settings panel that shows a string-list option as an editable list, with Add, Edit and
 * Remove buttons on a toolbar. The panel keeps its own mutable copy of the option's items. Each
 * edit changes that copy, tells the list model which rows changed so the JBList repaints, and then
 * writes a fresh snapshot of the copy back to the option's items property. The toolbar actions are
 * lambdas and closures that share the same list, copy and model. Edit and Remove are enabled only
 * while a row is selected.
 */
package com.jetbrains.rider.settings.simple

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.model.StringSetOptionItem
import com.jetbrains.rider.settings.RiderSettingsBundle
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.Icon
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class RiderSimpleStringListControl(lifetime : Lifetime, model : StringSetOptionItem) : JPanel(GridBagLayout()) {
    init {

        // Edits work on this local list; valueOrThrow throws if the option's items property holds
        // no value.
        val items : MutableList<String> = mutableListOf()
        items.addAll(model.items.valueOrThrow)

        val stringListModel = RiderSimpleStringListControlListModelClosure(items)
        val list = JBList(stringListModel)
        // Single-interval selection lets removeItem delete one contiguous block, bounded by the
        // minimum and maximum selection index.
        list.selectionMode = ListSelectionModel.SINGLE_INTERVAL_SELECTION

        val addItemAction = RiderSimpleStringListControlActionGroupClosure(this, items, stringListModel, list, model)
        val removeAction = { removeItem(list, items, stringListModel, model) }
        val canRemove = canRemove(list)
        val editItemAction = RiderSimpleStringListControlActionGroupClosure2(list, this, items, stringListModel, model)
        val canEdit = canEdit(list)

        val group = DefaultActionGroup(
            SimpleIconAction(AllIcons.General.Add, RiderSettingsBundle.message("SimpleListControl.action.text.add"), addItemAction),
            SimpleIconAction(AllIcons.Actions.Edit, RiderSettingsBundle.message("SimpleListControl.action.text.edit"), editItemAction, canEdit),
            SimpleIconAction(AllIcons.General.Remove, RiderSettingsBundle.message("SimpleListControl.action.text.remove"), removeAction, canRemove)
        )

        val configureLabel = JLabel(model.title)

        val toolbar = ActionManager.getInstance().createActionToolbar("Toolbar", group, true)

        val panel = toolbar.component

        // One constraints object is reused for all three rows, so weightx and anchor carry over
        // and each later row changes only what differs.
        val c = GridBagConstraints()
        c.weightx = 1.0
        c.gridx = 0
        c.gridy = 0
        c.anchor = GridBagConstraints.NORTHWEST

        add(configureLabel, c)

        c.gridy = 1
        c.fill = GridBagConstraints.HORIZONTAL
        add(panel, c)

        c.gridy = 2
        // Only the list row has vertical weight, so extra height goes to the scroll pane while the
        // label and toolbar keep their preferred height.
        c.weighty = 1.0
        c.fill = GridBagConstraints.BOTH
        add(JBScrollPane(list), c)

        minimumSize = JBUI.size(200, 150)
    }

    companion object {

        internal fun addItem(control: RiderSimpleStringListControl, items: MutableList<String>, stringListModel: RiderSimpleStringListControlListModelClosure, list: JBList<String>, item: StringSetOptionItem) {
            val newItem = Messages.showInputDialog(control, RiderSettingsBundle.message("RiderSimpleStringListControl.dialog.message.enter.new.value"), RiderSettingsBundle.message("RiderSimpleStringListControl.dialog.title.add.new.item"), null)
                    ?: return

            // Cancel returns null and exits above, and empty input adds nothing.
            if (newItem.isEmpty()) return
            items.add(newItem)
            // The new item is always appended, so the added interval is just the last index: three
            // items become four, and index 3 is reported.
            stringListModel.fireIntervalAdded(list, items.size - 1, items.size - 1)

            // toList hands the option a separate list, so later changes to items do not reach the
            // stored value.
            item.items.set(items.toList())
        }

        internal fun editItem(list: JBList<String>, control: RiderSimpleStringListControl, items: MutableList<String>, stringListModel: RiderSimpleStringListControlListModelClosure, item: StringSetOptionItem) {
            val selectedIndex = list.selectedIndex
            if(selectedIndex < 0)
                return

            val newItem = Messages.showInputDialog(control, RiderSettingsBundle.message("RiderSimpleStringListControl.dialog.message.enter.new.value"), RiderSettingsBundle.message("RiderSimpleStringListControl.dialog.title.edit.item"), null, items[selectedIndex], null)
                    ?: return

            // Unlike addItem, this accepts an empty string and stores it in place of the old
            // value.
            items[selectedIndex] = newItem
            stringListModel.fireContentsChanged(list, selectedIndex, selectedIndex)

            item.items.set(items.toList())
        }

        private fun removeItem(list: JBList<String>, items: MutableList<String>, stringListModel: RiderSimpleStringListControlListModelClosure, item: StringSetOptionItem) {
            // With nothing selected, both indices are -1.
            val range = IntRange(list.minSelectionIndex, list.maxSelectionIndex)

            if(range.first == -1 || range.last == -1)
                return

            // keep only the items outside the selected interval
            val newItems = items.filterIndexed { i, _ -> (i < range.first || i > range.last)}
            // The list is cleared and refilled in place, so the same object shared with the model
            // and closures stays current.
            items.clear()
            items.addAll(newItems)

            // For example, removing rows 1..2 from [a, b, c, d] leaves [a, d] and reports the
            // interval 1..2 as removed.
            stringListModel.fireIntervalRemoved(list, range.first, range.last)

            item.items.set(items.toList())
        }

        private fun canEdit(list: JBList<*>) : () -> Boolean {
            // Returns a lambda, so the check runs against the current selection on each toolbar
            // update.
            return {list.selectedIndex != -1}
        }

        private fun canRemove(list: JBList<*>) : () -> Boolean {
            return {list.selectedIndex != -1}
        }
    }

    /**
     * Wraps a plain lambda as a toolbar action; when no check is passed, as for Add, the action is
     * always enabled.
     */
    private class SimpleIconAction(
        icon: Icon,
        @NlsActions.ActionText text: String,
        val action: () -> Unit,
        val isAvailable: () -> Boolean = Companion::alwaysAvailable
    ) : AnAction(text, text, icon), DumbAware {
        companion object {
            private fun alwaysAvailable(): Boolean = true
        }

        override fun actionPerformed(e: AnActionEvent) {
            action()
        }

        /**
         * Update runs on the EDT because isAvailable reads Swing selection state.
         */
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
            e.presentation.isEnabled = isAvailable()
        }
    }
}
