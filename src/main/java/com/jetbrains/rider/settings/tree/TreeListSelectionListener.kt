package com.jetbrains.rider.settings.tree

import com.jetbrains.rider.model.CodeStylePageContent
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

/** Tells the page which option is selected in the tree, so the backend can show it in the preview. */
class TreeListSelectionListener(private val table: CodeStyleTreeTable, private val content: CodeStylePageContent) : ListSelectionListener {
  override fun valueChanged(e: ListSelectionEvent) {
    if (e.valueIsAdjusting) return
    val row = table.selectedRow.takeIf { it >= 0 } ?: return
    val node = table.tree.getPathForRow(row)?.lastPathComponent as? CodeStyleTreeNode ?: return
    content.selectedOption.set(node.model.key)
  }
}
