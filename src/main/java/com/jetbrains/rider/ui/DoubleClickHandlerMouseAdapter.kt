/*
 * Calls a handler with the tree node under the mouse when the click count matches the configured
 * count. Clicks that land outside every row, or on a node that is not a MutableTreeNode, are
 * skipped.
 */
package com.jetbrains.rider.ui

import com.intellij.ui.treeStructure.Tree
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.tree.MutableTreeNode
import javax.swing.tree.TreePath

public class DoubleClickHandlerMouseAdapter(private val count: Int, private val tree: Tree, private val clickHandler: (MutableTreeNode) -> Unit) : MouseAdapter() {
  public override fun mouseClicked(e: MouseEvent): Unit {
    // a count of 0 accepts any number of clicks
    if (e.clickCount == count || count == 0) {
      var clickedObject: Any? = null
      // A null path, for a point outside every row, leaves clickedObject null and skips the
      // handler.
      val path: TreePath? = tree.getPathForLocation(e.getX(), e.getY())
      if (path != null) {
        clickedObject = path.lastPathComponent
      }

      clickedObject?.let(){it -> 
        if (it is MutableTreeNode) {
          this.clickHandler(it)
        }
      } 
    }
  }
}
