/*
 * Supplies the value column of the code style tree table by reading each node's option value
 * through CodeStyleOptionValueChanger and writing edited values back to the node's option. Every
 * row shares the same renderer and editor instance. Only enabled nodes whose option is not a group
 * can be edited. The update callback is handed on to the editor, which runs it after it commits a
 * value.
 */
package com.jetbrains.rider.settings.tree.columns

import com.intellij.util.ui.ColumnInfo
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rider.settings.tree.CodeStyleOptionValueChanger
import com.jetbrains.rider.settings.tree.CodeStyleTreeNode
import com.jetbrains.rider.settings.tree.editors.NodeValueEditor
import com.jetbrains.rider.settings.tree.renderers.NodeValueRenderer

import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

class ValueColumnInfo : ColumnInfo<Any, Any>("VALUE") {
    private val myEditor = NodeValueEditor()
    private val myRenderer = NodeValueRenderer()
    private val valueChanger = CodeStyleOptionValueChanger()

    /**
     * Rows that are not a CodeStyleTreeNode show no value.
     */
    override fun valueOf(o: Any): Any? {
        if (o is CodeStyleTreeNode)
            return valueChanger.getValue(o.model)

        return null
    }

    override fun getRenderer(o: Any): TableCellRenderer {
        return myRenderer
    }

    override fun getEditor(item: Any): TableCellEditor {
        return myEditor
    }

    override fun isCellEditable(o: Any): Boolean {
        return o is CodeStyleTreeNode && o.isEnabled && o.model !is CodeStyleGroupOption
    }

    /**
     * The row must be a CodeStyleTreeNode, or the cast throws ClassCastException.
     */
    override fun setValue(o: Any, o1: Any) {
        val node = o as CodeStyleTreeNode
        val option = node.model
        CodeStyleOptionValueChanger().setValue(option, o1)
    }

    fun setOnUpdate(onUpdate: () -> Unit) {
        myEditor.setOnUpdate(onUpdate)
    }

}
