/*
 * Shows a pull session as a two-column tree table: a name column with icon and text, and a fix
 * column where a combo box picks one of the node's possible fixes. MyModel turns the reactive
 * session model into a Swing tree model. It subscribes to each node's enabled flag and children,
 * so inserts, removals and changes reach the table as they happen. Every table model event reruns
 * adjustColumns, which measures all cells again to size the columns. Selecting a row fires the
 * node's navigate signal when autoscroll is on, and the toolbar's close action fires
 * terminateSession.
 */
package com.jetbrains.rider.refactorings

import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.intellij.ui.treeStructure.treetable.TreeTableModel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.tree.AbstractTreeModel
import com.jetbrains.rd.ui.icons.fromModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.valueOrThrow
import com.jetbrains.rider.model.refactorings.PullToolSessionModel
import com.jetbrains.rider.model.refactorings.PullToolSessionNode
import com.jetbrains.rider.model.refactorings.PullToolSessionNodeChildren
import com.jetbrains.rider.settings.RdClientDotnetBundle
import java.awt.Component
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.DefaultCellEditor
import javax.swing.DefaultComboBoxModel
import javax.swing.JComboBox
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener
import javax.swing.event.TableModelEvent
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellEditor
import javax.swing.table.TableCellRenderer
import javax.swing.tree.TreeCellRenderer
import javax.swing.tree.TreePath
import kotlin.math.max

/**
 * The lifetime argument bounds the model's subscriptions to the session. myLifetime is a separate
 * lifetime nested in the eternal one, and only dispose ends it.
 */
class PullToolWindowPanel(sessionModel: PullToolSessionModel, val terminateSession: ISignal<Unit>, lifetime: Lifetime) : SimpleToolWindowPanel(false), Disposable {
    val myLifetime: LifetimeDefinition = Lifetime.Eternal.createNested()
    /**
     * Read by adjustColumns. It is assigned as the last step of init, so the adjustColumns call
     * made earlier in init still reads false and sets the exact measured widths; later calls never
     * shrink a column below its preferred width.
     */
    private val isOnlyAdjustLarger: Boolean

    init {
        val model = MyModel(sessionModel, lifetime)
        val autoscrollHandler = PullToolWindowPanelAutoscrollHandlerClosure()
        val nameRenderer = MyNameRenderer()
        val comboRenderer = MyComboRenderer()
        val comboEditor = MyComboEditor()

        // The fix column is drawn by the combo renderer. The tree column keeps the TreeTable
        // default, which draws the tree through nameRenderer.
        val table = object : TreeTable(model) {
            override fun getCellRenderer(row: Int, column: Int): TableCellRenderer {
                return when (column) {
                    1 -> comboRenderer
                    else -> super.getCellRenderer(row, column)
                }
            }

            // Every column gets the combo editor, but MyModel.isCellEditable allows editing only
            // in column 1, and only for an enabled node.
            override fun getCellEditor(row: Int, column: Int): TableCellEditor {
                return comboEditor
            }

            // Overriding this skips JTable's usual step of putting the header into the enclosing
            // scroll pane's column header; updateUI is called instead.
            override fun configureEnclosingScrollPane() {
                updateUI()
            }
        }.apply {
            setTreeCellRenderer(nameRenderer)
            // Columns are looked up by their header text, so these keys must match the names
            // MyModel.getColumnName returns for columns 0 and 1.
            getColumn(RdClientDotnetBundle.message("PullToolWindowPanel.problem")).minWidth = JBUI.scale(50)
            getColumn(RdClientDotnetBundle.message("PullToolWindowPanel.fix")).minWidth = JBUI.scale(50)
            autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
            // The root is the session model itself, which gets no row of its own; its roots become
            // the top-level rows.
            setRootVisible(false)
            rowHeight = JBUI.scale(24)
            addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: KeyEvent?) {
                    e?.let { keyEvent ->
                        if (keyEvent.keyCode == KeyEvent.VK_SPACE) {
                            // Space starts editing the fix column of the selected row and opens
                            // its popup at once. With no row selected, selectedRow is -1 and the
                            // edit is refused, and then the popup is not opened.
                            if (editCellAt(selectedRow, 1)) {
                                comboEditor.showPopup()
                            }
                        }
                    }
                }
            })
        }
        // Single selection keeps selectedRow meaningful for navigation and for the Space key.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        val selectionListener = ListSelectionListener { scrollToSelectedNode(table, autoscrollHandler, it) }
        // The listener is added now and removed when myLifetime ends, that is, on dispose.
        myLifetime.lifetime.bracket({table.selectionModel.addListSelectionListener(selectionListener)}, {table.selectionModel.removeListSelectionListener(selectionListener)})
        // Sizes the columns from the rows present now; later sizing is driven by the model
        // listener below.
        adjustColumns(table)

        // Every inserted, removed or changed node makes adjustColumns measure every column again.
        table.model.addTableModelListener { onTableModelChanged(table, it) }
        table.invalidate()

        setContent(JBScrollPane(table))
        val actionManager = ActionManager.getInstance()

        val group = DefaultActionGroup().apply {
            add(autoscrollHandler.createToggleAction())
            add(CloseAction())
        }

        // With horizontal set to false the actions stack vertically, which suits the side toolbar
        // of a SimpleToolWindowPanel built with vertical set to false.
        val toolbar = actionManager.createActionToolbar("", group, false)
        setToolbar(toolbar.component)
        isOnlyAdjustLarger = true
    }

    /**
     * Pins each column to a fixed width: the widest prepared cell's preferred width plus intercell
     * spacing, then plus spacing. Example: cells of 80 and 120 px with an intercell width of 1
     * give 121, plus 6 gives 127. If isOnlyAdjustLarger is set and the preferred width is 150, the
     * column stays at 150.
     */
    internal fun adjustColumns(table: JTable, spacing: Int = JBUI.scale(6)) {
        val columnModel = table.columnModel
        for (i in 0 until columnModel.columnCount) {
            val column = columnModel.getColumn(i)
            // A column that is not resizable stops the whole loop, so it and every later column
            // keep their widths.
            if (!column.resizable) return
            val maxWidth = column.maxWidth
            var width = 0
            for (j in 0 until table.rowCount) {
                val renderer = table.getCellRenderer(j, i)
                val comp = table.prepareRenderer(renderer, j, i)
                width = max(width, comp.preferredSize.width + table.intercellSpacing.width)
                // Later rows can only raise the width, so once the column's max width is reached
                // no more rows are measured.
                if (width >= maxWidth) {
                    break
                }
            }
            if(!column.resizable)
                return
            val adjustedWidth = width + spacing
            val finalWidth = if(isOnlyAdjustLarger) {
                max(adjustedWidth, column.preferredWidth)
            }
            else {
                adjustedWidth
            }

            // The header's resizingColumn marks this column as the one being resized while its
            // limits change. Setting min and max to the same value fixes the width, and the mark
            // is cleared after the loop.
            table.tableHeader.resizingColumn = column
            column.minWidth = finalWidth
            column.maxWidth = finalWidth
        }
        table.tableHeader.resizingColumn = null
    }

    /**
     * Ends only myLifetime, which removes the selection listener; the model's subscriptions follow
     * the lifetime passed to the constructor.
     */
    override fun dispose() {
        myLifetime.terminate()
    }

    /**
     * Navigates only with a row selected and autoscroll mode on. Column 0 holds the node itself,
     * and a value that is not a node is ignored.
     */
    private fun scrollToSelectedNode(table: TreeTable, autoscrollHandler: PullToolWindowPanelAutoscrollHandlerClosure, event: ListSelectionEvent) {
        if(table.selectedRow >= 0 && autoscrollHandler.autoscrollMode) {
            val tableModel = table.model
            val node = tableModel.getValueAt(table.selectedRow, 0) as? PullToolSessionNode ?: return
            node.navigate.fire()
        }
    }

    private inner class CloseAction : AnAction(RdClientDotnetBundle.message("PullToolWindowPanel.action.close.text"),
        RdClientDotnetBundle.message("PullToolWindowPanel.action.close.description"), AllIcons.Actions.Cancel) {
        /**
         * Closing only fires terminateSession; whatever listens to that signal does the teardown.
         */
        override fun actionPerformed(e: AnActionEvent) {
            terminateSession.fire()
        }
    }

    private fun onTableModelChanged(table: TreeTable, event: TableModelEvent) {
        adjustColumns(table)
    }

    /**
     * The tree root is the session model and its children are rdModel.roots. A node's children
     * come from the current value of its children property, which must be set whenever the tree
     * asks, because valueOrThrow throws otherwise.
     */
    private class MyModel(val rdModel: PullToolSessionModel, lifetime: Lifetime) : AbstractTreeModel(), TreeTableModel {
        private var myTree: JTree? = null

        init {
            // Root nodes are observed for the whole given lifetime, under a path that holds only
            // the session model.
            rdModel.roots.forEach { observeNode(it, TreePath(rdModel), lifetime) }
        }

        /**
         * Reports the node as changed under its parent path, using its index in that parent.
         */
        private fun fireNodeChanged(path: TreePath, node: PullToolSessionNode) {
            this.treeNodesChanged(path, intArrayOf(this.getIndexOfChild(path.lastPathComponent, node)), arrayOf(node))
        }

        /**
         * Runs each time a node's children value is set. The whole list is reported as inserted at
         * indices 0 to size-1, for example 0, 1 and 2 for three children, and the path is expanded
         * if a tree is attached. When lt ends, because the value was replaced or the outer
         * lifetime ended, the same list is reported as removed.
         */
        private fun onChildrenAdded(path: TreePath, lt: Lifetime, list: PullToolSessionNodeChildren) {
            this.treeNodesInserted(path, IntArray(list.data.size) { index -> index }, list.data.toTypedArray())
            this.myTree?.expandPath(path)
            list.data.forEach { node -> this.observeNode(node as PullToolSessionNode, path, lt)}
            lt.onTermination { this.onChildrenRemoved(path, list) }
        }

        private fun onChildrenRemoved(path: TreePath, list: PullToolSessionNodeChildren) {
            this.treeNodesRemoved(path, IntArray(list.data.size) { index -> index}, list.data.toTypedArray())
        }

        /**
         * path is the parent path; path1 adds the node, because events for its children are
         * reported under the node itself.
         */
        private fun observeNode(node: PullToolSessionNode, path: TreePath, lifetime: Lifetime) {
            val path1 = path.pathByAddingChild(node)
            // the parent path is reported, as the node is addressed by its index in the parent
            node.isEnabled.advise(lifetime) { fireNodeChanged(path, node) }
            node.children.view(lifetime) { lt, children -> onChildrenAdded(path1, lt, children) }
        }

        /**
         * Any value other than the session model or a node has no children.
         */
        override fun getChild(parent: Any?, index: Int): Any? {
            return when (parent) {
                is PullToolSessionModel -> parent.roots[index]
                is PullToolSessionNode -> parent.children.valueOrThrow.data[index]
                else -> null
            }
        }

        override fun getRoot(): Any {
            return rdModel
        }

        override fun isLeaf(node: Any?): Boolean {
            return getChildCount(node) == 0
        }

        override fun getChildCount(parent: Any?): Int {
            return when (parent) {
                is PullToolSessionModel -> parent.roots.size
                is PullToolSessionNode -> parent.children.valueOrThrow.data.size
                else -> 0
            }
        }

        override fun valueForPathChanged(path: TreePath?, newValue: Any?) {
            throw UnsupportedOperationException("not implemented")
        }

        /**
         * Children are compared by identity, and -1 means the child was not found under parent.
         */
        override fun getIndexOfChild(parent: Any?, child: Any?): Int {
            for (i in 0 until getChildCount(parent)) {
                if (getChild(parent, i) === child) {
                    return i
                }
            }

            return -1
        }

        override fun getColumnCount() = 2

        override fun getColumnName(column: Int): String {
            return when (column) {
                0 -> RdClientDotnetBundle.message("PullToolWindowPanel.problem")
                1 -> RdClientDotnetBundle.message("PullToolWindowPanel.fix")
                2 -> RdClientDotnetBundle.message("PullToolWindowPanel.preview")
                else -> ""
            }
        }

        /**
         * Reporting TreeTableModel as the class of column 0 is how TreeTable knows to draw the
         * tree in that column.
         */
        override fun getColumnClass(column: Int): Class<*> {
            return if (column == 0) {
                TreeTableModel::class.java
            } else {
                Any::class.java
            }
        }

        /**
         * Both columns return the node itself, so renderers and editors read its icon, text and
         * fixes directly. The root and any other value give an empty string.
         */
        override fun getValueAt(node: Any?, column: Int): Any {
            return when (node) {
                is PullToolSessionModel -> ""
                is PullToolSessionNode -> {
                    return when (column) {
                        0 -> node
                        1 -> node
                        else -> ""
                    }
                }
                else -> ""
            }
        }

        override fun isCellEditable(node: Any?, column: Int): Boolean {
            if(column != 1) return false

            // For column 1 the node is cast without a check, so it must be a PullToolSessionNode.
            return (node as PullToolSessionNode).isEnabled.valueOrThrow
        }

        /**
         * The editor's chosen string is turned back into its index in possibleFixes; a value not
         * in that list gives -1.
         */
        override fun setValueAt(aValue: Any?, node: Any?, column: Int) {
            val node = node as PullToolSessionNode
            node.selectedFix.set(node.possibleFixes.indexOf(aValue))
        }

        /**
         * TreeTable hands over its tree here, and onChildrenAdded uses it to expand newly added
         * children.
         */
        override fun setTree(tree: JTree?) {
            myTree = tree
        }
    }

    /**
     * One component serves as both tree and table renderer; the tree call forwards to the table
     * call with no table and column 0. A value that is not a node leaves the previous icon and
     * text in place.
     */
    private class MyNameRenderer : DefaultTableCellRenderer(), TreeCellRenderer {
        override fun getTreeCellRendererComponent(tree: JTree?, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): Component {
            return getTableCellRendererComponent(null, value, selected, hasFocus, row, 0)
        }

        override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
            if (value is PullToolSessionNode) {
                icon = value.icon.fromModel()
                text = value.text
            }

            return this
        }

    }


    private class MyComboRenderer : JComboBox<String>(arrayOf<String>()), TableCellRenderer {
        /**
         * The combo model is rebuilt from the node's fixes on each paint, with selectedFix
         * selected and disabled nodes greyed out. A value that is not a node returns the combo as
         * it was last set.
         */
        override fun getTableCellRendererComponent(table: JTable?, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
            val node = value as? PullToolSessionNode ?: return this
            model = DefaultComboBoxModel<String>(node.possibleFixes.toTypedArray())
            selectedIndex = node.selectedFix.valueOrThrow
            isEnabled = node.isEnabled.valueOrThrow
            return this
        }
    }

    /**
     * Fills the one shared combo box from the node each time editing starts, with selectedFix as
     * the current choice. DefaultCellEditor then passes the chosen item to setValueAt.
     */
    private class MyComboEditor : DefaultCellEditor(ComboBox<String>()) {
        override fun getTableCellEditorComponent(table: JTable?, value: Any?, isSelected: Boolean, row: Int, column: Int): Component {
            val node = value as PullToolSessionNode
            (editorComponent as ComboBox<String>).apply {
                model = DefaultComboBoxModel<String>(node.possibleFixes.toTypedArray())
                selectedIndex = node.selectedFix.valueOrThrow
            }

            return editorComponent
        }

        override fun getTreeCellEditorComponent(tree: JTree?, value: Any?, isSelected: Boolean, expanded: Boolean, leaf: Boolean, row: Int): Component {
            val node = value as PullToolSessionNode
            (editorComponent as ComboBox<String>).apply {
                model = DefaultComboBoxModel<String>(node.possibleFixes.toTypedArray())
                selectedIndex = node.selectedFix.valueOrThrow
            }

            return editorComponent
        }

        /**
         * Called by the Space key handler after editCellAt has installed this editor's combo box.
         */
        fun showPopup() {
            (editorComponent as JComboBox<*>).showPopup()
        }
    }
}
