/*
 * Builds a call hierarchy tree whose children are fetched from a backend session only when a node
 * is expanded. The root descriptor wraps the given element. Each expansion sends the parent's
 * model id through the supplied RdCall and wraps every returned model in a new element that shares
 * the parent's session model.
 */
package com.jetbrains.rider.inspections.callHierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.platform.util.callWithCancellation
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rider.model.RdCallHierarchyElement

class RiderCallHierarchyTreeStructure(
    project: Project,
    private val getChildrenCall: RdCall<Int, List<RdCallHierarchyElement>>,
    element: RiderCallHierarchyElement
) : HierarchyTreeStructure(project, RiderCallHierarchyNodeDescriptor(project, null, element, true)) {
    /**
     * Every node shows an expand arrow, because children are known only after buildChildren
     * queries the backend.
     */
    override fun isAlwaysShowPlus(): Boolean {
        return true
    }

    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<RiderCallHierarchyNodeDescriptor> {
        // A descriptor or element of any other type yields no children instead of failing.
        val parentDescriptor = descriptor as? RiderCallHierarchyNodeDescriptor ?: return emptyArray()
        val parentElement = parentDescriptor.psiElement as? RiderCallHierarchyElement ?: return emptyArray()
        // Children are fetched from the backend session by the parent element id
        val children = getChildrenCall.callWithCancellation(parentElement.elementModel.id)
        // Each child descriptor is a non-root node (false) attached to parentDescriptor, and its
        // icon is null when the model carries none.
        val childElements = children.map {
            RiderCallHierarchyNodeDescriptor(
                myProject,
                parentDescriptor,
                RiderCallHierarchyElement(
                    myProject,
                    parentElement.sessionModel,
                    it,
                    it.icon?.fromModel()
                ),
                false
            )
        }

        return childElements.toTypedArray()
    }
}
