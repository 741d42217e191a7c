/*
 * Shows an editable list of file and folder paths taken from a protocol model and reports each
 * user change back through that model's add and remove signals. The init block copies the model's
 * items into a mutable list held in an AtomicReference. That reference is handed to the list
 * model, the actions and the handlers, which change it and then fire the matching Swing list
 * event. Add and edit open a dialog built on the model's text box, and remove drops the selected
 * contiguous rows. When the model's items change, the local list is replaced wholesale and the
 * view is told to drop and re-add every row.
 */
package com.jetbrains.rider.settings.simple

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsActions
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ui.bindable.getView
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.protocol.showProtocolBasedDialog
import com.jetbrains.rider.model.FileAndFolderSetOptionItem
import com.jetbrains.rider.settings.RiderSettingsBundle
import java.awt.Component
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.util.concurrent.atomic.AtomicReference
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel

class RiderSimpleFileListControl(
    val lifetime: Lifetime,
    val model: FileAndFolderSetOptionItem,
    val project: Project?
) : JPanel(GridBagLayout()) {

    init {
        // Shared with the list model and the add/edit actions
        val myList = AtomicReference<MutableList<String>?>()
        // toMutableList makes a new list, so local edits never touch the model's own list value.
        myList.set(model.items.valueOrThrow.toMutableList())
        val listModel = RiderSimpleFileListControlListModelClosure(myList)
        val stringList = JBList(listModel)
        // One contiguous range at most, which removeItem relies on when it treats min..max
        // selection as a single block.
        stringList.selectionMode = ListSelectionModel.SINGLE_INTERVAL_SELECTION
        val group = DefaultActionGroup(
            SimpleIconAction(
                AllIcons.General.Add,
                RiderSettingsBundle.message("SimpleListControl.action.text.add"),
                RiderSimpleFileListControlActionGroupClosure(myList, listModel, stringList, this)
            ),
            SimpleIconAction(
                AllIcons.Actions.Edit,
                RiderSettingsBundle.message("SimpleListControl.action.text.edit"),
                RiderSimpleFileListControlActionGroupClosure2(stringList, myList, listModel, this),
                { canEdit(stringList) }
            ),
            SimpleIconAction(
                AllIcons.General.Remove,
                RiderSettingsBundle.message("SimpleListControl.action.text.remove"),
                { removeItem(stringList, myList, listModel) },
                { canRemove(stringList) }
            )
        )
        val label = JLabel(model.title)
        val actionToolbar = ActionManager.getInstance().createActionToolbar(
            "Toolbar",
            group,
            true
        )
        // Keeps the local copy in step with model-side changes for as long as the control's
        // lifetime lasts.
        model.items.advise(lifetime) { onItemsChanged(myList, listModel, stringList, it) }
        // One column of three rows: title, toolbar, list. The constraints object is reused, so
        // only the list row, given weighty last, takes extra height.
        var constraints = GridBagConstraints()
        constraints.weightx = 1.0
        constraints.gridx = 0
        constraints.gridy = 0
        constraints.anchor = GridBagConstraints.NORTHWEST
        add(label, constraints)
        constraints.gridy = 1
        constraints.fill = GridBagConstraints.HORIZONTAL
        add(actionToolbar.component, constraints)
        constraints.gridy = 2
        constraints.weighty = 1.0
        constraints.fill = GridBagConstraints.BOTH
        add(JBScrollPane(stringList), constraints)
        minimumSize = JBUI.size(200, 150)
    }

    private fun showPathDialog(initialText: String): String? {
        // MyInputDialog needs a non-null Project, so a control made without one uses the default
        // project.
        val project = project ?: ProjectManager.getInstance().defaultProject

        val dialog = MyInputDialog(
            project,
            initialText,
            model.completionEditable.valueOrThrow,
            lifetime
        )
        showProtocolBasedDialog(dialog)
        // Null when the dialog was cancelled or its text value was null on OK.
        return dialog.result
    }

    internal fun newItem(
        myList: AtomicReference<MutableList<String>?>,
        listModel: RiderSimpleFileListControlListModelClosure,
        stringList: JBList<String>
    ) {
        // Cancel and an empty path both stop here, so nothing is added or fired.
        val result = showPathDialog("") ?: return
        if (result.isEmpty()) {
            return
        }

        myList.get()!!.add(result)
        // The new item is always last: after adding to two items the size is 3, so rows 2..2 are
        // reported.
        listModel.fireIntervalAdded(stringList, myList.get()!!.size - 1, myList.get()!!.size - 1)
        model.add.fire(result)
    }

    internal fun editItem(
        stringList: JBList<String>,
        myList: AtomicReference<MutableList<String>?>,
        listModel: RiderSimpleFileListControlListModelClosure
    ) {
        val selectedIndex = stringList.selectedIndex
        if (selectedIndex < 0)
            return
        val oldValue = myList.get()!![selectedIndex]
        val res = showPathDialog(oldValue) ?: return
        // Replaced in place, but the model sees the edit as a remove of the old path followed by
        // an add of the new one.
        myList.get()!![selectedIndex] = res
        listModel.fireContentsChanged(stringList, selectedIndex, selectedIndex)
        model.remove.fire(oldValue)
        model.add.fire(res)
    }

    private fun removeItem(
        stringList: JBList<String>,
        myList: AtomicReference<MutableList<String>?>,
        listModel: RiderSimpleFileListControlListModelClosure
    ) {
        // Selecting rows 1 through 3 gives range 1..3; -1 means no row is selected.
        val range = IntRange(stringList.minSelectionIndex, stringList.maxSelectionIndex)
        if (range.first == -1 || range.last == -1)
            return
        // subList is a view of the backing list, so it is copied before the list is cleared below.
        val removedItems = myList.get()!!.subList(range.first, range.last + 1).toList()
        // For [a, b, c, d] and range 1..2 this leaves [a, d], which refills the same list object
        // held in the reference.
        val remainingItems = myList.get()!!.filterIndexed { index, _ -> index !in range }
        myList.get()!!.clear()
        myList.get()!!.addAll(remainingItems)
        listModel.fireIntervalRemoved(stringList, range.first, range.last)
        // Each removed path is sent separately, after the view has been updated.
        removedItems.forEach(model.remove::fire)
    }

    /**
     * Both actions are enabled only while a row is selected; SimpleIconAction.update polls these.
     */
    private fun canEdit(list: JBList<String>): Boolean = list.selectedIndex != -1
    private fun canRemove(list: JBList<String>): Boolean = list.selectedIndex != -1

    private fun onItemsChanged(
        myList: AtomicReference<MutableList<String>?>,
        listModel: RiderSimpleFileListControlListModelClosure,
        stringList: JBList<String>,
        items: List<String>
    ) {
        // The old size is read before the swap so the removal event covers the rows the view last
        // showed. For 4 old items and 2 new ones, rows 0..3 are removed and 0..1 added. Both
        // guards skip the event when its range would be 0..-1.
        val oldSize = myList.get()!!.size
        myList.set(items.toMutableList())
        if (oldSize > 0) {
            listModel.fireIntervalRemoved(stringList, 0, oldSize - 1)
        }
        if (myList.get()!!.isNotEmpty()) {
            listModel.fireIntervalAdded(stringList, 0, myList.get()!!.size - 1)
        }

    }

    /**
     * Edits through the model's shared text box: it is set to the initial text when the panel is
     * built and cleared when the dialog's lifetime ends, so the next dialog starts fresh.
     */
    private class MyInputDialog(
        val project: Project,
        val initialText: String,
        val completionModel: BeTextBox,
        val parentLifetime: Lifetime
    ) : DialogWrapper(project, true) {
        var result: String? = null
            private set

        init {
            // DialogWrapper builds its content, including createCenterPanel, only once init()
            // runs.
            init()
        }

        override fun doOKAction() {
            // Read before super closes the dialog, because disposal ends the lifetime that clears
            // the text.
            result = completionModel.text.valueOrNull
            super.doOKAction()
        }

        override fun doCancelAction() {
            result = null
            super.doCancelAction()
        }

        override fun createCenterPanel(): JComponent {
            // Ends when either the dialog is disposed or the owning control's lifetime ends.
            val lifetime = disposable.createLifetime().intersect(parentLifetime)
            val panel = JPanel()
            panel.layout = BoxLayout(panel, BoxLayout.PAGE_AXIS)
            val label = JLabel(RiderSettingsBundle.message("RiderSimpleFileListControl.labe.enter.a.new.path"))
            label.alignmentX = Component.LEFT_ALIGNMENT
            completionModel.text.set(initialText)
            val control = completionModel.getView(lifetime)
            lifetime.onTermination {
                clearInput()
            }
            panel.add(label)
            panel.add(control)
            return panel
        }

        private fun clearInput() {
            completionModel.text.set("")
        }
    }

    /**
     * The text serves as both label and description; with the default isAvailable, an action such
     * as Add is always enabled.
     */
    private class SimpleIconAction(
        icon: Icon,
        @NlsActions.ActionText text: String,
        val action: () -> Unit,
        val isAvailable: () -> Boolean = { true }
    ) : AnAction(text, text, icon), DumbAware {
        override fun actionPerformed(e: AnActionEvent) {
            action()
        }

        // update reads the Swing list selection, so it runs on the event dispatch thread.
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        override fun update(e: AnActionEvent) {
            e.presentation.isEnabled = isAvailable()
        }
    }
}
