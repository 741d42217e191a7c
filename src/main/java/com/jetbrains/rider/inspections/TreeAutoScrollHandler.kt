/*
 * Auto-scroll handler for a JTree that keeps its on/off state in a local flag, on by default, and
 * navigates to the tree's current selection.
 */
package com.jetbrains.rider.inspections

import com.intellij.ui.AutoScrollToSourceHandler
import java.awt.Component
import javax.swing.JTree

class TreeAutoScrollHandler : AutoScrollToSourceHandler() {
    override fun isAutoScrollMode(): Boolean {
        return isAutoscroll
    }

    override fun setAutoScrollMode(state: Boolean) {
        isAutoscroll = state
    }

    override fun scrollToSource(component: Component) {
        RiderTrackingTreePanel.navigateToSelectionInTree(component as JTree)
    }

    private var isAutoscroll: Boolean = true
}
