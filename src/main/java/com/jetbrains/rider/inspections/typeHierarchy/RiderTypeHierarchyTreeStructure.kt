/*
 * Builds the nodes of an IDE hierarchy tree from a reactive type-hierarchy model. It binds only
 * the model view whose style matches its own, and it switches the root between a loading
 * placeholder and a rebuilt tree as readiness and refresh state change. Each rebuild groups items
 * by parent id into a map that buildChildren and isAlwaysLeaf read. Node descriptors are cached by
 * item id, so later lookups reuse the same nodes. Handlers queued with scheduleOnRefresh run once,
 * after the next rebuild, and tree invalidation is skipped whenever getTreeModel returns null.
 */
package com.jetbrains.rider.inspections.typeHierarchy

import com.intellij.ide.hierarchy.HierarchyNodeDescriptor
import com.intellij.ide.hierarchy.HierarchyTreeStructure
import com.intellij.ide.util.treeView.NodeDescriptor
import com.intellij.openapi.project.Project
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.ide.model.RdTypeHierarchyTree
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeItem
import com.jetbrains.rd.ide.model.RdTypeHierarchyTreeView
import com.jetbrains.rd.ide.model.TypeHierarchyViewStyle
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rider.inspections.typeHierarchy.elements.RiderTypeHierarchyElement
import com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors.EmptyTreeNodeDescriptor
import com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors.LoadingHierarchyNodeDescriptor
import com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors.RiderTypeHierarchyFakeRootNodeDescriptor
import com.jetbrains.rider.inspections.typeHierarchy.nodeDescriptors.RiderTypeHierarchyNodeDescriptor
import java.util.ArrayDeque
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import javax.swing.Icon
import javax.swing.JTree

class RiderTypeHierarchyTreeStructure(project: Project,
                                      sessionLifetime: Lifetime,
                                      private val rdTree: RdTypeHierarchyTree,
                                      private val viewStyle: TypeHierarchyViewStyle,
                                      private val getTreeModel: () -> StructureTreeModel<*>?,
                                      private val icon: Icon?,
                                      private val jTree: JTree)
    : HierarchyTreeStructure(project, LoadingHierarchyNodeDescriptor(project)) {

    /**
     * Cleared on each switch back to loading, so a later rebuild creates fresh descriptors instead
     * of reusing stale ones.
     */
    private val descriptorsById = ConcurrentHashMap<Int, RiderTypeHierarchyNodeDescriptor>()
    /**
     * Handlers waiting for the next completed rebuild; they are drained in insertion order.
     */
    private val onRefreshActionQueue: Queue<() -> Unit> = ArrayDeque()
    /**
     * Null until the first rebuild; the null key holds top-level items.
     */
    private var itemsByParentId: MultiMap<Int?, RdTypeHierarchyTreeItem>? = null

    init {
        // bindView is invoked for each view entry with a lifetime belonging to that entry.
        rdTree.views.view(sessionLifetime) { lt, viewStyle, view -> bindView(lt, viewStyle, view) }
    }

    /**
     * True while isReady is unset or false, or while the whole tree is refreshing.
     */
    private val RdTypeHierarchyTreeView.needsRefresh: Boolean
        get() = !(isReady.valueOrNull ?: false) || rdTree.isRefreshing.value

    private fun RdTypeHierarchyTreeView.subscribeToItems(lifetime: Lifetime) {
        items.adviseAddRemove(lifetime) { addRemove, index, item -> onItemChanged(this, addRemove, index, item) }
    }

    private fun RdTypeHierarchyTreeView.updateRootElement() {
        val needsRefresh = this.needsRefresh
        // Acts only when the state actually crosses over, so repeated notifications in the same
        // state do nothing.
        if (needsRefresh && rootElement !is LoadingHierarchyNodeDescriptor) {
            descriptorsById.clear()
            setBaseElement(LoadingHierarchyNodeDescriptor(myProject))
            invalidateDescriptor(rootElement as HierarchyNodeDescriptor, true)
            getTreeModel()?.invalidate()
        } else if (!needsRefresh && rootElement is LoadingHierarchyNodeDescriptor) {
            // Rebuild before invalidating so the model reads the new children, and run queued
            // actions last so they see the finished tree.
            rebuildHierarchy()
            invalidateDescriptor(rootElement as HierarchyNodeDescriptor, true)
            getTreeModel()?.invalidate()
            runRefreshActions()
        }
    }

    private fun runRefreshActions() {
        // poll returns null once the queue is empty; handlers added during the loop also run here.
        var func = onRefreshActionQueue.poll()
        while (func != null) {
            func()
            func = onRefreshActionQueue.poll()
        }
    }

    fun scheduleOnRefresh(handler: () -> Unit) {
        onRefreshActionQueue.add(handler)
    }

    /**
     * Cached descriptors are reused; missing ones are created with this node as parent and cached.
     * Descriptors of other types get no children here.
     */
    override fun buildChildren(descriptor: HierarchyNodeDescriptor): Array<RiderTypeHierarchyNodeDescriptor> {
        if (descriptor !is RiderTypeHierarchyNodeDescriptor)
            return emptyArray()

        return itemsByParentId
            ?.get(descriptor.itemId)
            ?.map { child ->
                descriptorsById[child.id]
                    ?: createDescriptor(descriptor.view, child.id, descriptor)
            }
            ?.toTypedArray()
            ?: emptyArray()
    }

    private fun invalidateDescriptor(descriptorToUpdate: NodeDescriptor<*>, updateStructure: Boolean) {
        // Path lookup completes through a callback, and a null path invalidates nothing.
        val model = getTreeModel() ?: return
        RiderHierarchyTreeHelper.getTreePath(jTree, descriptorToUpdate)
            .then {
                if (it != null) {
                    model.invalidate(it, updateStructure)
                }
            }
    }

    private fun RdTypeHierarchyTreeView.rebuildHierarchy() {
        // A linked multimap keeps the order of items.values, so children keep that order.
        val itemsByParent: MultiMap<Int?, RdTypeHierarchyTreeItem> = MultiMap.createLinked()

        var hierarchyBase: RdTypeHierarchyTreeItem? = null
        for (item in items.values) {
            itemsByParent.putValue(item.parentId, item)
            // Only the first item flagged isBase is taken as the base.
            if (item.isBase && hierarchyBase == null) {
                hierarchyBase = item
            }
        }

        val rootItems = itemsByParent[null]
        // Two top-level items get a fake root holding both, one item becomes the root itself, and
        // none yields an empty-tree node.
        val fakeRoot = if (rootItems.size > 1)
            RiderTypeHierarchyFakeRootNodeDescriptor(myProject, rdTree, this, icon)
        else
            null

        val roots = rootItems.map {
            createDescriptor(this, it.id, fakeRoot)
        }
        fakeRoot?.setCachedChildren(roots.toTypedArray())

        val rootDescriptor: HierarchyNodeDescriptor = fakeRoot
            ?: roots.singleOrNull()
            ?: EmptyTreeNodeDescriptor(myProject)

        itemsByParentId = itemsByParent
        // The base item's descriptor wins over the root, and getOrCreateDescriptor may find it
        // already created among the roots.
        setBaseElement(hierarchyBase
            ?.let { getOrCreateDescriptor(it) }
            ?: rootDescriptor)
    }

    /**
     * Walks up the parent ids recursively, creating missing ancestors first so each descriptor
     * gets its real parent. Every parent id must exist in items, or the non-null assertion throws.
     */
    private fun RdTypeHierarchyTreeView.getOrCreateDescriptor(item: RdTypeHierarchyTreeItem): RiderTypeHierarchyNodeDescriptor {
        val cachedDescriptor = descriptorsById[item.id]
        if (cachedDescriptor != null)
            return cachedDescriptor

        val parentId = item.parentId
        val parentDescriptor =
            if (parentId != null)
                descriptorsById[parentId]
                    ?: getOrCreateDescriptor(items[parentId]!!)
            else
                null

        return createDescriptor(this, item.id, parentDescriptor)
    }

    private fun createDescriptor(view: RdTypeHierarchyTreeView, itemId: Int, parentDescriptor: HierarchyNodeDescriptor?): RiderTypeHierarchyNodeDescriptor {
        val element = RiderTypeHierarchyElement(myProject, view, itemId)
        // The base flag falls back to false when the element has no item.
        val descriptor = RiderTypeHierarchyNodeDescriptor(
            myProject,
            parentDescriptor,
            element,
            element.item?.isBase ?: false)
        // Overwrites any earlier descriptor cached for the same id.
        descriptorsById[itemId] = descriptor
        return descriptor
    }

    override fun isAlwaysLeaf(element: Any): Boolean {
        val descriptor = element as? RiderTypeHierarchyNodeDescriptor
            ?: return super.isAlwaysLeaf(element)

        // A node counts as a leaf when it has no known children or when the map has not been built
        // yet (null != false is true).
        return itemsByParentId?.get(descriptor.itemId)?.isEmpty() != false
    }

    companion object {
        private fun RiderTypeHierarchyTreeStructure.bindView(
            lt: Lifetime,
            viewStyle: TypeHierarchyViewStyle,
            view: RdTypeHierarchyTreeView
        ): Unit =
            if (viewStyle == this.viewStyle) {
                view.subscribeToItems(lt)

                // needsRefresh depends on both isReady and isRefreshing, so either signal
                // re-evaluates the root.
                view.isReady.advise(lt) {
                    view.updateRootElement()
                }
                rdTree.isRefreshing.advise(lt) {
                    view.updateRootElement()
                }
            }
            else {}

        private fun RiderTypeHierarchyTreeStructure.onItemChanged(
            view: RdTypeHierarchyTreeView,
            addRemove: AddRemove,
            index: Int,
            item: RdTypeHierarchyTreeItem
        ) {
            // Only additions on a settled view are handled. The descriptor cached under the
            // reported index is invalidated without a structure update, and only when it reports
            // changes.
            if (addRemove == AddRemove.Add && !view.needsRefresh) {
                val descriptor = descriptorsById[index]
                if (descriptor != null && descriptor.hasChanges())
                    invalidateDescriptor(descriptor, false)
            }
        }
    }
}
