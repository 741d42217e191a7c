/*
 * Renders the tree column of the code-style table from the node's own data.
 */
package com.jetbrains.rider.settings.tree

import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultTreeCellRenderer

/** Draws the title column: the option's text, dimmed when the option is disabled. */
class CodeStyleTreeCellRenderer : DefaultTreeCellRenderer() {
  override fun getTreeCellRendererComponent(tree: JTree, value: Any?, sel: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
    super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
    // Values that are not nodes show as empty text. Section rows stay enabled and get no tooltip,
    // because only option nodes carry those.
    text = (value as? CodeStyleTreeNodeBase)?.description ?: ""
    isEnabled = (value as? CodeStyleTreeNode)?.isEnabled ?: true
    toolTipText = (value as? CodeStyleTreeNode)?.tooltip()
    return this
  }
}
