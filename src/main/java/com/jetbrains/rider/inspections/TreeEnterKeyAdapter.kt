/*
 * Pressing Enter in the tree navigates to its selection and consumes the event, so the key goes no
 * further.
 */
package com.jetbrains.rider.inspections

import com.intellij.ui.treeStructure.Tree
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class TreeEnterKeyAdapter(val tree: Tree) : KeyAdapter() {
    override fun keyPressed(e: KeyEvent) {
        if (e.keyCode == KeyEvent.VK_ENTER) {
            RiderTrackingTreePanel.navigateToSelectionInTree(tree)
            e.consume()
        }
    }
}
