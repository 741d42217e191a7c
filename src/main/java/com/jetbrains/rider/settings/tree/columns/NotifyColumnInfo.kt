package com.jetbrains.rider.settings.tree.columns

import com.intellij.util.ui.ColumnInfo
import com.jetbrains.rider.settings.tree.CodeStyleTreeNode
import com.jetbrains.rider.settings.tree.editors.NodeNotifyEditor
import com.jetbrains.rider.settings.tree.renderers.NodeNotifyRenderer
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer

/** The severity column: the severity of the inspection tied to an option, editable while that severity is. */
class NotifyColumnInfo : ColumnInfo<Any, Any>("NOTIFY") {
  private val myEditor = NodeNotifyEditor()
  private val myRenderer = NodeNotifyRenderer()

  /** Called after the editor wrote a new severity. */
  var onUpdate: () -> Unit = {}
    set(value) {
      field = value
      myEditor.setOnUpdate(value)
    }

  override fun valueOf(item: Any): Any? = (item as? CodeStyleTreeNode)?.model?.severity

  override fun getRenderer(item: Any): TableCellRenderer = myRenderer

  override fun getEditor(item: Any): TableCellEditor = myEditor

  override fun isCellEditable(item: Any): Boolean = (item as? CodeStyleTreeNode)?.model?.severity?.isEnabled == true

  override fun setValue(item: Any, value: Any) {
    (item as? CodeStyleTreeNode)?.model?.severity?.value?.set(value as Int)
  }
}
