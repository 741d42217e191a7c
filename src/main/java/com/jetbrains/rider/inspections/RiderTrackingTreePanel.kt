/*
 * Shows a backend tracking session as a lazily filled tree in a tool window panel, with a toolbar
 * for closing, picking a qualifier, expanding and collapsing, autoscroll, and previous/next
 * stepping. MyTreeModel subscribes to each node's reactive children and text and turns their
 * changes into Swing tree events, so the tree follows the backend for as long as the given
 * lifetime lasts. Double-click, Enter, autoscroll and occurrence navigation all end by firing the
 * selected node's navigateTo signal. The backend also receives close and qualifier choices through
 * signals and properties on the session model.
 */
package com.jetbrains.rider.inspections

import com.intellij.icons.AllIcons
import com.intellij.ide.CopyProvider
import com.intellij.ide.OccurenceNavigator
import com.intellij.ide.TreeExpander
import com.intellij.ide.actions.CloseTabToolbarAction
import com.intellij.ide.actions.CollapseAllAction
import com.intellij.ide.actions.ExpandAllAction
import com.intellij.ide.actions.NextOccurenceToolbarAction
import com.intellij.ide.actions.PreviousOccurenceToolbarAction
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.pom.Navigatable
import com.intellij.ui.AutoScrollToSourceHandler
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.LayeredIcon
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.Alarm
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.tree.AbstractTreeModel
import com.intellij.util.ui.tree.TreeUtil
import com.jetbrains.rd.ide.model.RichTextModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.ui.toSimpleText
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rdclient.util.idea.ui.append
import com.jetbrains.rider.model.inspections.RdTrackingSession
import com.jetbrains.rider.model.inspections.RdTrackingTreeNode
import com.jetbrains.rider.settings.RdClientDotnetBundle

import java.awt.Component
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.TreePath

import kotlin.math.max

/**
 * The session must already have a tree root when the panel is built, because the init block reads
 * treeRoot with valueOrThrow.
 */
class RiderTrackingTreePanel(lifetime: Lifetime, val model: RdTrackingSession) : SimpleToolWindowPanel(false), OccurenceNavigator, Disposable {
    private val myTree: Tree

    init {
        // The model's bindings share the panel's lifetime, so terminating that lifetime
        // unsubscribes from every node.
        val treeModel = MyTreeModel(lifetime, model.treeRoot.valueOrThrow)
        myTree = Tree(treeModel)
        myTree.cellRenderer = MyRenderer()
        // The backend root is hidden, so its children appear as the top-level rows.
        myTree.isRootVisible = false
        myTree.addTreeWillExpandListener(treeModel.listener)
        val tree = myTree
        // The tree is captured in a local so the listener objects and the expander do not reach
        // back through the property.
        myTree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.clickCount == 2) navigateToSelectionInTree(tree)
            }
        })
        myTree.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                if (e.keyCode == KeyEvent.VK_ENTER) navigateToSelectionInTree(tree)
            }
        })

        setContent(JBScrollPane(myTree))

        // Autoscroll is off until the user turns on the toggle action built from this handler.
        // While it is on, every selection change navigates the same way a double-click does.
        val autoscrollHandler = object : AutoScrollToSourceHandler() {
            private var autoscrollEnabled = false

            override fun isAutoScrollMode() = autoscrollEnabled

            override fun setAutoScrollMode(state: Boolean) {
                autoscrollEnabled = state
            }

            override fun scrollToSource(tree: Component) {
                navigateToSelectionInTree(tree as JTree)
            }
        }
        autoscrollHandler.install(myTree)

        // Each qualifier gets one toggle action keyed by its position in possibleQualifiers, and
        // the popup lists them in that same order.
        val qualifiersGroup = DefaultActionGroup(RdClientDotnetBundle.message("action.qualifier.text"), model.possibleQualifiers.indices.map { MyQualifierAction(model, it) })
        qualifiersGroup.isPopup = true
        qualifiersGroup.templatePresentation.icon = AllIcons.General.Settings

        val treeExpander = object : TreeExpander {
            override fun expandAll() {
                TreeUtil.expandAll(tree)
            }

            override fun canExpand() = true

            override fun collapseAll() {
                TreeUtil.collapseAll(tree, 0)
            }

            override fun canCollapse() = true
        }
        // The tree starts fully expanded and with its first visible row selected, so the
        // occurrence actions have a lead selection to begin from.
        treeExpander.expandAll()
        myTree.addSelectionRow(0)

        // Toolbar order from first to last: close, qualifier popup, expand all, collapse all,
        // autoscroll, previous, next. The occurrence actions use this panel as their navigator.
        val actions = arrayOf<AnAction>(
            MyCloseAction(model),
            qualifiersGroup,
            ExpandAllAction { treeExpander },
            CollapseAllAction { treeExpander },
            autoscrollHandler.createToggleAction(),
            PreviousOccurenceToolbarAction(this),
            NextOccurenceToolbarAction(this),
        )

        // The false argument makes the toolbar vertical, to match the vertical
        // SimpleToolWindowPanel created in the constructor.
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("toolbar", DefaultActionGroup(*actions), false)
        setToolbar(toolbar.component)
    }


    override fun dispose() {
    }

    override fun uiDataSnapshot(sink: DataSink) {
        super.uiDataSnapshot(sink)

        // A new copy provider is handed out with each data snapshot. It reads the tree selection
        // when it runs, not when it is created.
        sink[PlatformDataKeys.COPY_PROVIDER] = createCopyProvider()
    }


    private fun createCopyProvider(): CopyProvider {
        return object : CopyProvider {
            override fun getActionUpdateThread() = ActionUpdateThread.EDT

            // One line per selected node, indented by its depth in the tree
            private fun selectedNodesText() = myTree.selectionPaths.orEmpty()
                .map { it.path.size to it.lastPathComponent as? RdTrackingTreeNode }
                .map {
                    // The path length counts the hidden root, so a top-level row (path size 2)
                    // gets one tab and a grandchild gets two. The root itself gets zero.
                    val depth = max(0, it.first - 1)
                    // Rows whose text is not set yet, or that are not tracking nodes, yield an
                    // empty string and are then filtered out.
                    val richText = it.second?.text?.valueOrNull ?: return@map ""
                    richText.toSimpleText()?.let { text -> "\t".repeat(depth) + text } ?: ""
                }
                .filter(String::isNotEmpty)
                .joinToString("\n")

            override fun performCopy(dataContext: DataContext) {
                if (selectedNodesText().isNotEmpty())
                    CopyPasteManager.getInstance().setContents(StringSelection(selectedNodesText()))
            }

            /**
             * Copy is enabled and visible only when at least one selected row produces text, so a
             * selection made up only of rows without text disables it.
             */
            override fun isCopyEnabled(dataContext: DataContext): Boolean = selectedNodesText().isNotEmpty()

            override fun isCopyVisible(dataContext: DataContext): Boolean = selectedNodesText().isNotEmpty()
        }
    }

    /**
     * The alarm is parented to the panel, so a pending focus request is dropped when the panel is
     * disposed.
     */
    private val myFocusAlarm = Alarm(this)
    fun takeFocus() {
        val focusManager = IdeFocusManager.findInstanceByComponent(myTree)
        // The focus request is delayed by 150 ms instead of run at once.
        myFocusAlarm.addRequest({ requestTreeFocus(focusManager, this) }, 150)
    }

    /**
     * Finds the next row for occurrence stepping. If the node's first child has children of its
     * own, it steps down into that first child. Otherwise it moves to the next sibling, climbing
     * one level at a time until an ancestor has a later sibling. For example, if A is the last
     * child of P, it returns P's next sibling. If nothing follows, or the walk leaves tracking
     * nodes, it returns null.
     */
    private fun nextNodePath(path: TreePath): TreePath? {
        val lastNode = path.lastPathComponent as RdTrackingTreeNode

        val nodes = lastNode.children.valueOrThrow
        // Reading children with valueOrThrow requires the node's child list to be set, which is
        // why stepping only descends into expanded, filled nodes.
        if(nodes.isNotEmpty() && nodes[0].hasChildren)
            return path.pathByAddingChild(nodes[0])

        var currentPath = path.parentPath ?: return null
        var currentNode: RdTrackingTreeNode = lastNode
        while (true) {
            // This body runs exactly once per level. It looks for a sibling after currentNode
            // among currentPath's children and, if there is none, falls through to climb a level.
            do {
                val structNode = currentPath.lastPathComponent as? RdTrackingTreeNode ?: return null
                val structNodes = structNode.children.valueOrThrow

                val previousIndex = structNodes.indexOf(currentNode)

                if (previousIndex != structNodes.size - 1) {
                    return currentPath.pathByAddingChild(structNodes[previousIndex + 1])
                }
            } while (false)

            currentNode = currentPath.lastPathComponent as RdTrackingTreeNode
            currentPath = currentPath.parentPath ?: return null
        }
    }

    /**
     * Finds the row before the given one. It takes the previous sibling and then keeps stepping
     * into its last child for as long as that node's first child has children. If the node is its
     * parent's first child, it returns the parent, or null when the parent is the hidden root, so
     * the root is never selected.
     */
    private fun previousNodePath(path: TreePath): TreePath? {
        val lastNode = path.lastPathComponent as RdTrackingTreeNode
        val parentPath = path.parentPath ?: return null

        val structNode = parentPath.lastPathComponent as? RdTrackingTreeNode ?: return null
        val structNodes = structNode.children.valueOrThrow

        val previousIndex = structNodes.indexOf(lastNode)
        if (previousIndex != 0) {
            var currentPath = parentPath.pathByAddingChild(structNodes[previousIndex - 1])
            while (true) {
                val currentNode = currentPath.lastPathComponent as RdTrackingTreeNode
                val children = currentNode.children.valueOrThrow
                if (children.isEmpty() || !children[0].hasChildren) break
                currentPath = currentPath.pathByAddingChild(children.last())
            }
            return currentPath
        } else if (parentPath.lastPathComponent == model.treeRoot.valueOrNull) {
            return null
        } else {
            return parentPath
        }
    }

    /**
     * Both "has" checks run the same walk as the matching "go" method and start from the lead
     * selection. With nothing selected they report false.
     */
    override fun hasNextOccurence(): Boolean {
        val path = myTree.leadSelectionPath ?: return false
        return nextNodePath(path) != null
    }

    override fun hasPreviousOccurence(): Boolean {
        val path = myTree.leadSelectionPath ?: return false
        return previousNodePath(path) != null
    }

    override fun getNextOccurenceActionName() = RdClientDotnetBundle.message("action.next.item.text")

    override fun getPreviousOccurenceActionName() = RdClientDotnetBundle.message("action.previous.item.text")

    /**
     * Navigating to an occurrence first selects and scrolls to its row, then fires the node's
     * navigateTo signal. The requestFocus value is passed through, unlike double-click, which
     * always sends false. The -1 offsets mean no position within the node is given.
     */
    private fun createOccurenceInfo(path: TreePath): OccurenceNavigator.OccurenceInfo {
        val navigatable: Navigatable = object : Navigatable {
            override fun navigate(requestFocus: Boolean) {
                TreeUtil.selectPath(myTree, path, true)

                (path.lastPathComponent as RdTrackingTreeNode).navigateTo.fire(requestFocus)
            }

            override fun canNavigate() = true

            override fun canNavigateToSource() = true
        }
        return OccurenceNavigator.OccurenceInfo(navigatable, -1, -1)
    }

    override fun goNextOccurence(): OccurenceNavigator.OccurenceInfo? {
        // When there is no selection or no further row, a position-only info with -1 offsets is
        // returned instead of null.
        val path = myTree.leadSelectionPath ?: return OccurenceNavigator.OccurenceInfo.position(-1,-1)
        val occurence = nextNodePath(path)
        return if (occurence != null)
            createOccurenceInfo(occurence)
        else
            OccurenceNavigator.OccurenceInfo.position(-1,-1)
    }

    override fun goPreviousOccurence(): OccurenceNavigator.OccurenceInfo? {
        val path = myTree.leadSelectionPath ?: return OccurenceNavigator.OccurenceInfo.position(-1,-1)
        val occurence = previousNodePath(path)
        return if (occurence != null)
            createOccurenceInfo(occurence)
        else
            OccurenceNavigator.OccurenceInfo.position(-1,-1)
    }

    private class MyRenderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean) {
            if (value == null) return

            val node = value as RdTrackingTreeNode

            // The node's icons are drawn side by side as layers. Each layer is shifted right by
            // the combined width of the icons before it, so with two 16-pixel icons the second
            // starts at x = 16.
            val layeredIcon = LayeredIcon(node.icons.size)
            var offset = 0
            for ((index,iconModel) in node.icons.withIndex()) {
                val icon = fromModel(iconModel)
                layeredIcon.setIcon(icon, index, offset, 0)
                offset += icon.iconWidth
            }
            icon = layeredIcon

            // The text is drawn on the renderer's current background, falling back to the tree
            // background. clear() resets that background to null so one row's color does not carry
            // over to the next.
            append(this, value.text.valueOrThrow, background ?: UIUtil.getTreeBackground())
        }

        override fun clear() {
            super.clear()
            background = null
        }
    }

    /**
     * Binding is recursive. Each node's children are watched, and each child list gets its own
     * lifetime in which its nodes are bound in turn, so replacing a list unbinds the whole subtree
     * below it.
     */
    class MyTreeModel(lifetime: Lifetime, private val root: RdTrackingTreeNode) : AbstractTreeModel() {
        init {
            bindNode(root, TreePath(root), lifetime)
        }

        private fun bindNode(node: RdTrackingTreeNode, path: TreePath, lifetime: Lifetime) {
            // view calls back once per child-list value with a lifetime that ends when that value
            // is replaced. This is what pairs each insert event with a later remove event.
            node.children.view(lifetime) { lt, v -> onChildrenAdded(path, lt, v) }
            node.text.advise(lifetime) { v -> onNodeTextChanged(path, v, node) }
        }

        /**
         * Each list is reported as a whole: indices 0 to n-1 are inserted under the parent path.
         * An empty list sends no insert event but still registers its removal.
         */
        private fun onChildrenAdded(path: TreePath, childLifetime: Lifetime, children: List<RdTrackingTreeNode>) {
            if (children.isNotEmpty()) {
                val indices = children.withIndex().map { it.index }.toIntArray()
                treeNodesInserted(path, indices, children.toTypedArray())
            }

            // When this child list is replaced or the lifetime ends, the same children are
            // reported as removed at the same indices 0 to n-1.
            childLifetime.onTermination { onChildrenRemoved(path, children) }

            for (child in children) {
                val childPath = path.pathByAddingChild(child)
                bindNode(child, childPath, childLifetime)
            }
        }

        private fun onChildrenRemoved(path: TreePath, children: List<RdTrackingTreeNode>) {
            val indices = children.withIndex().map { it.index }.toIntArray()
            treeNodesRemoved(path, indices, children.toTypedArray())
        }

        /**
         * The hidden root has no parent path, so changes to its text send no event. For any other
         * node, its current index in the parent's child list is reported as changed.
         */
        private fun onNodeTextChanged(path: TreePath, v: RichTextModel, node: RdTrackingTreeNode) {
            val parentPath = path.parentPath
            parentPath?.let {
              val indices = listOf((parentPath.lastPathComponent as RdTrackingTreeNode).children.valueOrThrow.indexOf(node)).toIntArray()
              treeNodesChanged(parentPath, indices, listOf(node).toTypedArray())
            }
        }

        override fun getRoot(): Any {
            return root
        }

        override fun getChild(parent: Any?, index: Int): RdTrackingTreeNode? {
            // Reading a child throws if the parent's child list has not been set yet, and an
            // out-of-range index throws from the list.
            return (parent as RdTrackingTreeNode?)?.children?.valueOrThrow?.get(index)
        }

        override fun getChildCount(parent: Any?): Int {
            return (parent as RdTrackingTreeNode?)?.children?.valueOrThrow?.count() ?: 0
        }

        /**
         * Leafness comes from the backend's hasChildren flag, not from the loaded list. That lets
         * a node show an expand handle before its children arrive, and a null node counts as a
         * leaf.
         */
        override fun isLeaf(node: Any?): Boolean {
            return (node as RdTrackingTreeNode?)?.hasChildren?.not() ?: true
        }

        override fun valueForPathChanged(path: TreePath?, newValue: Any?) {
        }

        override fun getIndexOfChild(parent: Any?, child: Any?): Int {
            // Returns -1 for a null parent or child, and also through indexOf when the child is
            // not in the list.
            return if (parent == null || child == null) -1 else (parent as RdTrackingTreeNode).children.valueOrThrow.indexOf(child)
        }

        // Expanding or collapsing a node tells the backend (isExpanded), which fills its children.
        val listener: TreeWillExpandListener
            get() = ExpansionStateListener()
    }

    /**
     * Each access to the listener property above builds a new ExpansionStateListener.
     */
    private class MyQualifierAction(val model: RdTrackingSession, val myIndex: Int) : ToggleAction(model.possibleQualifiers[myIndex]) {
        override fun getActionUpdateThread() = ActionUpdateThread.EDT

        /**
         * The action is selected only when the session's selected qualifier is set and equals this
         * action's index.
         */
        override fun isSelected(e: AnActionEvent): Boolean {
            val index = model.selectedQualifier.valueOrNull

            return index != null && index == myIndex
        }

        /**
         * The requested state is ignored and this index is always written. Clicking the already
         * selected qualifier keeps it selected, so the group works like radio buttons.
         */
        override fun setSelected(e: AnActionEvent, state: Boolean) {
            model.selectedQualifier.set(myIndex)
        }
    }

    private class MyCloseAction(val model: RdTrackingSession) : CloseTabToolbarAction() {
        override fun actionPerformed(e: AnActionEvent) {
            // Closing only fires the session's close signal and does not remove the tab here.
            model.close.fire()
        }
    }

    companion object {

        /**
         * With no lead selection nothing happens. Otherwise the lead node's navigateTo signal is
         * fired with false, which does not ask for focus.
         */
        fun navigateToSelectionInTree(tree: JTree) {
            val path = tree.leadSelectionPath ?: return
            val node = path.lastPathComponent ?: return
            (node as RdTrackingTreeNode).navigateTo.fire(false)
        }

        private fun requestTreeFocus(manager: IdeFocusManager, panel: RiderTrackingTreePanel) {
            manager.requestFocus(panel.myTree, false)
        }
    }
}
