/*
 * Wraps an issue group node as a Navigatable that hands navigation to the occurrence navigator
 * support; it reports navigation as possible without checking the node.
 */
package com.jetbrains.rider.inspections

import com.intellij.pom.Navigatable

class NodeNavigatable(private val navigator: RiderInspectionsResultPanel.MyOccurenceNavigatorSupport, private val node: RiderInspectionsResultPanel.IssueGroupNode) : Navigatable {
    override fun navigate(requestFocus: Boolean) {
        navigator.navigateToNode(node, requestFocus)
    }

    override fun canNavigate(): Boolean {
        return true
    }

    override fun canNavigateToSource(): Boolean {
        return true
    }

}
