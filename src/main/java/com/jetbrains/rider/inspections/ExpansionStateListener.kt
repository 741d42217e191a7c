/*
 * Copies Swing tree expansion changes onto each node's isExpanded flag, set just before the
 * collapse or expansion happens.
 */
package com.jetbrains.rider.inspections

import com.jetbrains.rider.model.inspections.RdTrackingTreeNode
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener

class ExpansionStateListener : TreeWillExpandListener {
    /**
     * The last path component must be an RdTrackingTreeNode, otherwise this cast throws.
     */
    override fun treeWillCollapse(event: TreeExpansionEvent) {
        (event.path.lastPathComponent as RdTrackingTreeNode).isExpanded.set(false)
    }

    override fun treeWillExpand(event: TreeExpansionEvent) {
        (event.path.lastPathComponent as RdTrackingTreeNode).isExpanded.set(true)
    }

}
