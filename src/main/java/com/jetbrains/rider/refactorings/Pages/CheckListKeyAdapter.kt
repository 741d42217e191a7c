/*
 * Handles keys for a checkbox tree inside a dialog. Space toggles the lead node and copies the
 * result to the whole selection, but only while speed search is present. Enter triggers the
 * dialog's default button.
 */
package com.jetbrains.rider.refactorings.Pages

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.speedSearch.SpeedSearchSupply
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class CheckListKeyAdapter(private val checkList: CheckboxTreeBase, private val dialog: DialogWrapper) : KeyAdapter() {
  override fun keyPressed(e: KeyEvent) {
    // space toggles the lead node and applies its new state to all selected nodes
    if (e.keyCode == KeyEvent.VK_SPACE && SpeedSearchSupply.getSupply(checkList) != null) {
      val leadSelectionPath = checkList.leadSelectionPath ?: return
      val node = leadSelectionPath.lastPathComponent as? CheckedTreeNode ?: return
      // A missing lead path, a non-checkbox lead or a disabled lead leaves the event unconsumed,
      // so normal handling continues.
      if (!node.isEnabled) return
      checkList.setNodeState(node, !node.isChecked)
      // The state is read back after setting it, so the selection gets whatever state the tree
      // actually applied.
      val checked = node.isChecked

      val selectionPaths = checkList.selectionPaths
      if (selectionPaths != null) {
        for (path in selectionPaths) {
          val lastPathComponent = path.lastPathComponent
          if (lastPathComponent !is CheckedTreeNode) continue
          checkList.setNodeState(lastPathComponent, checked)
        }
      }
      e.consume()
      // Clearing the code and char, as well as consuming the event, keeps later listeners such as
      // speed search from seeing a space.
      e.keyCode = 0
      e.keyChar = '\u0000'
    } else if (e.keyCode == KeyEvent.VK_ENTER) {
      // Enter is not consumed.
      dialog.clickDefaultButton()
    }
  }

  override fun keyTyped(e: KeyEvent?) {
    if (e == null) return
    // swallow typed spaces while a speed search is present
    if (e.keyChar == ' ' && SpeedSearchSupply.getSupply(checkList) != null) {
      e.keyChar = '\u0000'
      e.consume()
    }
  }
}
