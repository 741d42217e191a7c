/*
 * A single table cell editor serves the value column and picks a sub-editor by the concrete option
 * type of the edited tree node. Booleans get a BoolRenderer, while enums, flagged enums and
 * ordered collections get popup choosers, and numbers and strings get text fields.
 * getTableCellEditorComponent records the chosen component and node, and getCellEditorValue finds
 * the active sub-editor by reference and reads its value. When a wired sub-editor fires an action
 * or change event, the value is written to the node's option through CodeStyleOptionValueChanger,
 * editing is cancelled and the update callback runs.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.util.application
import com.intellij.util.ui.AbstractTableCellEditor
import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleFlaggedEnumOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.CodeStyleOrderedCollectionOption
import com.jetbrains.rd.ide.model.CodeStyleStringOption
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.settings.tree.CodeStyleOptionValueChanger
import com.jetbrains.rider.settings.tree.CodeStyleTreeNode
import com.jetbrains.rider.settings.tree.renderers.BoolRenderer
import com.jetbrains.rider.settings.tree.renderers.Common

import java.awt.Component
import java.awt.event.ActionEvent

import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.event.ChangeEvent
import javax.swing.tree.DefaultMutableTreeNode

class NodeValueEditor : AbstractTableCellEditor() {

    private val myBooleanEditor = BoolRenderer()
    private val myEnumEditor2 = OptionEnumOptionEditor()
    private val myNumericOptionsEditor = IntOptionEditor()
    private val myStringOptionsEditor = JTextField()
    private val myFlaggedEnumOptionEditor = FlaggedEnumOptionEditor()
    private val myOrdererCollectionEditor = OrderedCollectionEditor()
    private val myEmptyEditor = JPanel()
    /**
     * getCellEditorValue compares against this by identity. Each branch must therefore store the
     * exact component it returns, which for the choosers is their selectedValuePanel, not the
     * chooser object.
     */
    private var myCurrentEditor: Component? = null
    /**
     * Null when the edited row is not a CodeStyleTreeNode; the commit handlers then do nothing.
     */
    private var myCurrentNode: CodeStyleTreeNode? = null
    private val myValueChanger = CodeStyleOptionValueChanger()
    private var onUpdate: () -> Unit = {}

    init {
        // Action events, such as Enter in a text field, and the enum chooser's change signal all
        // commit at once, without waiting for the table to stop editing.
        myBooleanEditor.addActionListener { commitOnAction(this, it) }
        myNumericOptionsEditor.addActionListener { commitOnAction(this, it) }
        myStringOptionsEditor.addActionListener { commitOnAction(this, it) }
        myEnumEditor2.selectedValueNotifyingElement.addChangeListener { commitOnChange(this, it) }
    }

    /**
     * Returns null for the empty panel. For numbers it returns the clamped Int, so typing 15 with
     * max 10 commits 10.
     */
    override fun getCellEditorValue(): Any? {
        if (myCurrentEditor === myBooleanEditor)
            return myBooleanEditor.isSelected
        if (myCurrentEditor === myEnumEditor2.selectedValuePanel)
            return myEnumEditor2.getCurrentValue()
        if (myCurrentEditor === myFlaggedEnumOptionEditor.selectedValuePanel)
            return myFlaggedEnumOptionEditor.value
        if (myCurrentEditor === myOrdererCollectionEditor.selectedValuePanel)
            return myOrdererCollectionEditor.value
        if (myCurrentEditor === myNumericOptionsEditor)
            return myNumericOptionsEditor.presentableValue
        return if (myCurrentEditor === myStringOptionsEditor) myStringOptionsEditor.text else null
    }

    override fun getTableCellEditorComponent(table: JTable, value: Any, isSelected: Boolean, row: Int, column: Int): Component {
        // The table passed in must be a TreeTable, or the cast throws. The row is mapped to its
        // tree node through the TreeTable's tree.
        val node = (table as TreeTable).tree.getPathForRow(row).lastPathComponent as DefaultMutableTreeNode
        // Both are cleared first, so a row with no matching option falls through to the empty
        // panel and any commit is ignored.
        myCurrentEditor = null
        myCurrentNode = null
        var highlighted = false
        if (node is CodeStyleTreeNode) {
            myCurrentNode = node
            val model = node.model
            highlighted = node.isHighlighted
            val s = node.tooltip()
            if (model is CodeStyleBoolOption) {
                myCurrentEditor = myBooleanEditor
                myBooleanEditor.reset(model.value.hasTrueValue, node.isEnabled, highlighted, s)
            } else if (model is CodeStyleEnumOption) {
                myCurrentEditor = myEnumEditor2.selectedValuePanel
                // The popup opens later, through invokeLater, after this method has handed the
                // panel to the table. The panel is recorded now, so getCellEditorValue already
                // identifies the enum editor.
                application.invokeLater { resetEnumEditor(this, model, table, row, column, highlighted, s) }
            } else if (model is CodeStyleFlaggedEnumOption) {
                // Unlike the enum editor, the flagged-enum and ordered-collection editors also
                // receive node.isEnabled.
                myFlaggedEnumOptionEditor.reset(model, table, row, column, node.isEnabled, highlighted, s)
                myCurrentEditor = myFlaggedEnumOptionEditor.selectedValuePanel
            } else if (model is CodeStyleOrderedCollectionOption) {
                myOrdererCollectionEditor.reset(model, table, row, column, node.isEnabled, highlighted, s)
                myCurrentEditor = myOrdererCollectionEditor.selectedValuePanel
            } else if (model is CodeStyleNumericOption) {
                myCurrentEditor = myNumericOptionsEditor
                myNumericOptionsEditor.reset(model, highlighted, s)
            } else if (model is CodeStyleStringOption) {
                myCurrentEditor = myStringOptionsEditor
                myStringOptionsEditor.text = model.value.valueOrDefault("")
                if (highlighted)
                    myStringOptionsEditor.background = Common.Resources.highlightedBackgroundColor
                myStringOptionsEditor.toolTipText = s
            }
        }

        // Any other option type, or a node that is not an option, gets the blank JPanel.
        if (myCurrentEditor == null)
            myCurrentEditor = myEmptyEditor
        // The sub-editors are reused and only ever switch the highlight colour on. Repainting
        // unhighlighted editors with the table background clears a highlight left over from an
        // earlier cell.
        if (myCurrentEditor != null && !highlighted)
            myCurrentEditor!!.background = table.background

        return myCurrentEditor!!
    }

    fun setOnUpdate(onUpdate: () -> Unit) {
        this.onUpdate = onUpdate
    }

    companion object {

        /**
         * Called from the deferred invokeLater block so that the popup opens after the table has
         * installed the editor.
         */
        private fun resetEnumEditor(editor: NodeValueEditor, base: CodeStyleOptionBase, table: JTable, row: Int, column: Int, highlighted: Boolean, tooltip: String?) {
            editor.myEnumEditor2.reset(base, table, row, column, highlighted, tooltip)
        }

        /**
         * The value is written first. cancelCellEditing, unlike stopCellEditing, makes the table
         * drop the editor without passing the value to setValueAt, so the option is written only
         * once, here.
         */
        private fun commitOnAction(editor: NodeValueEditor, event: ActionEvent) {
            if (editor.myCurrentNode != null) {
                editor.myValueChanger.setValue(editor.myCurrentNode!!.model, editor.cellEditorValue!!)
                editor.cancelCellEditing()
                editor.onUpdate.invoke()
            }
        }

        /**
         * Follows the same steps as commitOnAction and is triggered by the enum chooser's change
         * signal.
         */
        private fun commitOnChange(editor: NodeValueEditor, event: ChangeEvent) {
            if (editor.myCurrentNode != null) {
                editor.myValueChanger.setValue(editor.myCurrentNode!!.model, editor.cellEditorValue!!)
                editor.cancelCellEditing()
                editor.onUpdate.invoke()
            }
        }
    }
}
