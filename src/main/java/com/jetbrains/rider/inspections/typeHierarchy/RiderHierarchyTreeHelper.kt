/*
 * Saves and restores which nodes of a Swing type-hierarchy tree are expanded and selected. It keys
 * each node by the module, container and type names along its path, not by node identity, so the
 * state can be reapplied after the tree is rebuilt. getExpandedAndSelectedTypeInfo captures the
 * paths and turns them into sets of TypePathInfo, and restoreExpandedAndSelectedElements walks the
 * tree and reapplies any matches. The other public helpers find a descriptor's path or the root
 * with TreeUtil.promiseVisit, and each returns a Promise.
 */
package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.ide.util.treeView.TreeBuilderUtil
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rider.inspections.typeHierarchy.elements.RiderTypeHierarchyElement
import com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors.RiderTypeHierarchyNodeDescriptor
import org.jetbrains.concurrency.Promise
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

object RiderHierarchyTreeHelper {
    data class TypeInfo(val moduleName: String?, val containerInfo: String?, val typeName: String?)
    /**
     * Arrays compare by identity, so equals and hashCode are overridden to compare contents; this
     * lets two separately built paths with the same names match inside a HashSet.
     */
    class TypePathInfo(val data: Array<TypeInfo>) {
        override fun equals(other: Any?): Boolean {
            val equals = (other as? TypePathInfo) ?: return false
            return data.contentEquals(equals.data)
        }

        override fun hashCode(): Int {
            return data.contentHashCode()
        }
    }

    private fun extractNodeName(n: RiderTypeHierarchyNodeDescriptor): TypeInfo {
        // The cast throws if the element is not a RiderTypeHierarchyElement; a null item gives a
        // TypeInfo whose three fields are all null.
        val psiElement = n.psiElement as RiderTypeHierarchyElement
        val item = psiElement.item
        return TypeInfo(item?.moduleName, item?.containerInfo, item?.typeName)
    }

    private fun getPathInfo(p: TreePath): TypePathInfo {
        // Components without a RiderTypeHierarchyNodeDescriptor user object are dropped, so a
        // plain root R above nodes A and B yields the key [A, B].
        val data = p.path.asSequence().map { asNodeDescriptor(it) }.filterNotNull()
            .map { extractNodeName(it) }.toList()
        return TypePathInfo(data.toTypedArray())
    }


    data class ExpandedAndSelectedInfo(
        val expandedPaths: Set<TypePathInfo>,
        val selectedPaths: Set<TypePathInfo>
    )

    fun getExpandedAndSelectedTypeInfo(tree: JTree, rootNode: DefaultMutableTreeNode): ExpandedAndSelectedInfo {
        val arrayList = mutableListOf<Any>()
        val arrayList2 = mutableListOf<Any>()
        /**
         * The first list receives the expanded paths and the second the selected ones;
         * getPathInfoSet keeps only their TreePath entries.
         */
        TreeBuilderUtil.storePaths(tree, rootNode, arrayList, arrayList2, false)
        return ExpandedAndSelectedInfo(
            getPathInfoSet(arrayList),
            getPathInfoSet(arrayList2)
        )
    }

    fun restoreExpandedAndSelectedElements(tree: JTree, info: ExpandedAndSelectedInfo): Promise<*> {
        // The visitor always returns CONTINUE, so every node is checked, and all nodes sharing a
        // matching name path are expanded or selected.
        return TreeUtil.promiseVisit(tree) { restoreExpandedAndSelected(info, tree, it) }
    }

    /**
     * Follows parentDescriptor links to the top; a descriptor with no parent yields an empty set.
     */
    private fun collectParentDescriptors(descriptor: NodeDescriptor<*>): Set<NodeDescriptor<*>> {
        val parentDescriptors = mutableSetOf<NodeDescriptor<*>>()
        var parent = descriptor.parentDescriptor
        while (parent != null) {
            parentDescriptors.add(parent)
            parent = parent.parentDescriptor
        }
        return parentDescriptors
    }

    fun getTreePath(tree: JTree, descriptor: NodeDescriptor<*>): Promise<TreePath> {
        val parentDescriptors = collectParentDescriptors(descriptor)
        // The ancestor set lets the visitor descend only into branches that lead to the
        // descriptor.
        return TreeUtil.promiseVisit(tree) { visitToNode(descriptor, parentDescriptors, it) }
    }

    fun getRoot(tree: JTree): Promise<DefaultMutableTreeNode?> {
        // Stops at the first path without a parent, then maps it to its node, or to null if it is
        // not a DefaultMutableTreeNode.
        return TreeUtil.promiseVisit(tree) { isRootPath(it) }.then(::toTreeNode)
    }

    private fun asNodeDescriptor(o: Any?): RiderTypeHierarchyNodeDescriptor? {
        return TreeUtil.getUserObject(RiderTypeHierarchyNodeDescriptor::class.java, o)
    }

    private fun getPathInfoSet(list: List<Any>): Set<TypePathInfo> = list.asSequence()
        .filterIsInstance<TreePath>()
        .map { path -> getPathInfo(path) }
        .toSet()

    private fun restoreExpandedAndSelected(
        info: ExpandedAndSelectedInfo,
        tree: JTree,
        path: TreePath
    ): TreeVisitor.Action {
        val pathInfo = getPathInfo(path)
        if (info.expandedPaths.contains(pathInfo)) {
            tree.expandPath(path)
        }
        if (info.selectedPaths.contains(pathInfo)) {
            tree.addSelectionPath(path)
        }
        return TreeVisitor.Action.CONTINUE
    }

    private fun visitToNode(
        descriptor: NodeDescriptor<*>,
        parentDescriptors: Set<NodeDescriptor<*>>,
        path: TreePath
    ): TreeVisitor.Action {

        // Paths whose last node carries no NodeDescriptor are descended into rather than pruned.
        val navigatable = TreeUtil.getLastUserObject(NodeDescriptor::class.java, path) ?: return TreeVisitor.Action.CONTINUE
        // INTERRUPT ends the visit with this path as the promise's result; ancestors continue, and
        // any other branch is skipped.
        if (navigatable == descriptor) {
            return TreeVisitor.Action.INTERRUPT
        } else if (parentDescriptors.contains(navigatable)) {
            return TreeVisitor.Action.CONTINUE
        }
        return TreeVisitor.Action.SKIP_CHILDREN
    }

    private fun isRootPath(path: TreePath): TreeVisitor.Action {
        // Only the root path has no parent path; skipping children everywhere else keeps the
        // search from descending.
        if (path.parentPath == null) {
            return TreeVisitor.Action.INTERRUPT
        } else {
            return TreeVisitor.Action.SKIP_CHILDREN
        }
    }

    private fun toTreeNode(path: TreePath?): DefaultMutableTreeNode? =
        path?.lastPathComponent as? DefaultMutableTreeNode
}
