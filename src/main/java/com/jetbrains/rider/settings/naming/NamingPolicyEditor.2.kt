package com.jetbrains.rider.settings.naming

import com.intellij.openapi.application.ApplicationBundle
import com.intellij.openapi.util.Ref
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel
import com.intellij.util.ui.ColumnInfo
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.NamingPageContentBase
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.ListSelectionModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

fun buildNamingRuleItemsTree(
    lifetime: Lifetime,
    content: NamingPageContentBase,
    namingChangeTracker: NamingChangeTracker
): CodeStyleTreeTable {

    val columns = arrayOf<ColumnInfo<*, *>>(
        DescriptionColumnInfo(),
        ModificationColumnInfo(),
        PreviewColumnInfo()
    )

    val mutableTreeNode = DefaultMutableTreeNode()
    val tableModel = ListTreeTableModel(mutableTreeNode, columns)

    // Gives each tree path the description of its rule item, or null for nodes that are not
    // NamingTreeNode.
    val treeTable = CodeStyleTreeTable(columns, tableModel) { it.description() }
    treeTable.isRootVisible = false

    // Nested lifetime of the subscriptions to the current rule items' policies
    val namingPolicyAndRuleLifetime = Ref.create<LifetimeDefinition>()
    // Ends the subscriptions made by the previous load before advising again, so an old policy
    // stops reporting changes once it leaves the list. This only appends nodes, so the caller must
    // clear the children first.
    fun reloadRuleItems(lastSelectedRow: Int) {
        // terminate previous nested lifetime
        namingPolicyAndRuleLifetime.get()?.terminate()
        namingPolicyAndRuleLifetime.set(lifetime.createNested())

        content.items.valueOrEmpty().forEach { ruleItem ->
            mutableTreeNode.add(NamingTreeNode(ruleItem))
            val policy = ruleItem.policy
            policy.change.advise(namingPolicyAndRuleLifetime.get()) {
                namingChangeTracker.policyChangedOutsideThePolicyEditor(policy)
            }
        }
        tableModel.reload()

        if (treeTable.rowCount > 0)
            // Puts the selection back near the row chosen before the reload. This is skipped when
            // the list is empty.
            treeTable.selectionModel.leadSelectionIndex = lastSelectedRow.coerceIn(0, treeTable.rowCount)
    }

    reloadRuleItems(0)

    // Clearing the selection first means the listener sees -1 and returns, instead of looking up
    // the old row index in the new list.
    content.items.advise(lifetime) { ruleItems ->
        val lastSelectedRow = treeTable.selectionModel.leadSelectionIndex

        treeTable.selectionModel.clearSelection()

        mutableTreeNode.removeAllChildren()
        reloadRuleItems(lastSelectedRow)
    }

    val tree = treeTable.tree
    tree.showsRootHandles = true

    treeTable.selectionMode = ListSelectionModel.SINGLE_SELECTION
    treeTable.tableHeader = null

    // Column 1 is the modification column, which is fixed at 7 pixels wide below.
    treeTable.columnModel.selectionModel.anchorSelectionIndex = 1
    treeTable.columnModel.selectionModel.leadSelectionIndex = 1

    treeTable.columnModel.getColumn(1).maxWidth = 7
    treeTable.columnModel.getColumn(1).minWidth = 7

    treeTable.preferredScrollableViewportSize = Dimension(
        tree.preferredScrollableViewportSize.width + 10 +
                JLabel(ApplicationBundle.message("option.table.sizing.text")).preferredSize.width + 10, 20
    )

    treeTable.selectionModel.addListSelectionListener { event ->
        val selectedRow = treeTable.selectedRow

        if (selectedRow == -1)
            return@addListSelectionListener

        val items = content.items.valueOrEmpty()

        // Each rule item is one top-level row under the hidden root, so the row index is also the
        // index into items. A row past the end of the list is ignored.
        if (selectedRow >= items.size)
            return@addListSelectionListener

        val selectedRuleItem = items[selectedRow]
        namingChangeTracker.namingRuleSelectionChanged(selectedRuleItem)
    }
    treeTable.putClientProperty("terminateEditOnFocusLost", true)

    return treeTable
}

private fun TreePath.description(): String? {
    val node = lastPathComponent as? NamingTreeNode
    return node?.model?.description
}
