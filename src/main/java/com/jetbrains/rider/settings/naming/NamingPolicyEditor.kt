/*
 * Edits one naming policy as an ordered list of rules plus an inspection checkbox, and builds the
 * tree table of rule items whose selection picks that policy. The editor keeps its own
 * MutableNamingRule copies in myRules; the table model reads them, and the toolbar buttons add,
 * remove and reorder them. Each change is sent back through NamingChangeTracker as a whole new
 * NamingPolicy, whose first row is the main rule and whose other rows are the extra rules. Changes
 * run inside runWithoutChanges, so the table and selection events they cause do not re-enter the
 * tracker. policyChangedInPolicyEditor is then called once, outside that block.
 */
package com.jetbrains.rider.settings.naming

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationBundle
import com.intellij.ui.AnActionButton
import com.intellij.ui.AnActionButtonRunnable
import com.intellij.ui.TableUtil
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.ItemRemovable
import com.jetbrains.rd.ui.bedsl.extensions.valueOrEmpty
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.NamingPageContentBase
import com.jetbrains.rider.model.NamingPolicy
import com.jetbrains.rider.model.NamingRule
import com.jetbrains.rider.model.NamingStyleKinds
import com.jetbrains.rider.settings.RiderSettingsBundle
import com.jetbrains.rider.settings.tree.CodeStyleTreeTable
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.ActionEvent
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.event.ListSelectionEvent
import javax.swing.table.AbstractTableModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import kotlin.jvm.internal.Ref

class NamingPolicyEditor(private val myNamingChangeTracker: NamingChangeTracker) : JPanel() {
  private val myRulesTable: JBTable
  private val rulesTableModel: AbstractTableModel get() = myRulesTable.model as AbstractTableModel
  /**
   * Row 0 maps to the policy's main rule, and later rows map to its extra rules in order. Removal
   * always leaves at least one row.
   */
  private val myRules : MutableList<MutableNamingRule> = mutableListOf()
  private val myInspectionsEnabledCheckBox: JCheckBox = JCheckBox()
  private val myRulesTableSelectionModel: ListSelectionModel


  private fun toMutableRule(rule: NamingRule): MutableNamingRule {
    return MutableNamingRule(rule.kind, rule.prefix, rule.suffix)
  }

  private inner class RulesTableModel(private val styleConverter: NamingStyleKindsConverter) : AbstractTableModel(), ItemRemovable {
    override fun getColumnName(column: Int) = RiderSettingsBundle.message("NamingRulesTableModel.column.name.rules")

    override fun getColumnClass(column: Int) = String::class.java

    override fun getColumnCount() = 1

    override fun getRowCount() = myRules.size

    /**
     * The cell text is the prefix, then the converter's text for the kind, then the suffix. For
     * example, prefix "_" and suffix "Async" surround the converted kind. Row 0 is also wrapped in
     * the default-rule message.
     */
    override fun getValueAt(row: Int, column: Int): Any {
      val rule = myRules[row]
      val s = styleConverter.convert(rule.kind)
      var s2 = rule.prefix + s + rule.suffix
      if (row == 0) s2 = RiderSettingsBundle.message("NamingRulesTableModel.default.wrapper.for.naming.rule", s2)
      return s2
    }

    override fun removeRow(index: Int) {
      myRules.removeAt(index)
      fireTableRowsDeleted(index, index)
    }
  }

  companion object {
    /**
     * A cleared selection gives row -1 and is skipped. Loading the rule editor runs with changes
     * ignored, so anything the rule editor reports back through the tracker while it is being
     * filled is not written to the policy.
     */
    private fun NamingPolicyEditor.onRowSelectionChanged(namingRuleEditor: NamingRuleEditor, e: ListSelectionEvent) {
      val selectedRow = myRulesTable.selectedRow
      if (selectedRow >= 0) {
        myNamingChangeTracker.runWithoutChanges {
          showRuleInEditor(namingRuleEditor, selectedRow)
        }
      }
    }

    private fun NamingPolicyEditor.showRuleInEditor(namingRuleEditor: NamingRuleEditor, selectedRow: Int) {
      val namingRule = myRules[selectedRow]
      namingRuleEditor.setupFromRule(namingRule)
      TableUtil.updateScroller(myRulesTable)
      TableUtil.scrollSelectionToVisible(myRulesTable)
    }

    private fun NamingPolicyEditor.onInspectionToggled(e: ActionEvent) {
      myNamingChangeTracker.policyChangedInPolicyEditor()
    }

    /**
     * A null policy leaves the editor as it was. The old selected row is saved before the
     * selection is cleared, then clamped into the new list. For example, if row 3 was selected and
     * the new policy has 2 rules, row 1 is selected. With no earlier selection (-1), row 0 is
     * selected. The list is never empty here, because the main rule is always added.
     */
    private fun NamingPolicyEditor.applyPolicy(policy: NamingPolicy?) {
      if (policy != null) {
        val selectedRow = myRulesTable.selectedRow
        myRulesTableSelectionModel.clearSelection()
        myInspectionsEnabledCheckBox.isSelected = policy.enableInspection
        myInspectionsEnabledCheckBox.isEnabled = true
        myRules.clear()
        myRules.add(toMutableRule(policy.rule))
        for (rule in policy.extraRules) {
          myRules.add(toMutableRule(rule))
        }
        rulesTableModel.fireTableDataChanged()
        selectRow(selectedRow.coerceIn(0, myRules.size-1))
      }
    }

    /**
     * Copies every row into a new NamingRule. Index 0 becomes the main rule and the rest become
     * extras, in table order. At least one row must exist, because rule is asserted non-null.
     */
    private fun NamingPolicyEditor.buildPolicy(): NamingPolicy {
      val enabled = myInspectionsEnabledCheckBox.isSelected
      val extras = ArrayList<NamingRule>()
      var rule: NamingRule? = null
      myRules.forEachIndexed { index, it ->
        val namingRule = NamingRule(it.kind, it.prefix, it.suffix)
        if (index == 0) rule = namingRule else extras.add(namingRule)
      }
      return NamingPolicy(rule!!, extras, enabled)
    }

    /**
     * Reached through the tracker's updateFromRuleEditor. If there is no selection or the row is
     * out of range, nothing happens. Otherwise the row is updated in place, redrawn, and the whole
     * policy is pushed, unless the tracker is currently ignoring changes.
     */
    private fun NamingPolicyEditor.updateSelectedRule(prefix: String, suffix: String, kind: NamingStyleKinds) {
      val selectedRow = myRulesTable.selectedRow
      if (selectedRow >= 0 && selectedRow < myRules.size) {
        val rule = myRules[selectedRow]
        rule.prefix = prefix
        rule.suffix = suffix
        rule.kind = kind
        rulesTableModel.fireTableRowsUpdated(selectedRow, selectedRow)
        myNamingChangeTracker.policyChangedInPolicyEditor()
      }
    }

    /**
     * Appending runs with changes ignored, so any push caused by selecting the new row is
     * suppressed. The policy is then pushed once, with the new rule included.
     */
    private fun NamingPolicyEditor.addRule(it: AnActionButton?) {
      val k = Ref.IntRef()
      k.element = -1
      myNamingChangeTracker.runWithoutChanges {
        appendRule(k)
      }
      myNamingChangeTracker.policyChangedInPolicyEditor()
    }

    private fun NamingPolicyEditor.appendRule(k: Ref.IntRef) {
      myRulesTableSelectionModel.clearSelection()
      // New rules start as kind AaBb with an empty prefix and suffix.
      val namingRule = MutableNamingRule(NamingStyleKinds.AaBb, "", "")
      myRules.add(namingRule)
      // The selection is cleared before the insert, and the new last row is selected afterwards,
      // which loads that row into the rule editor.
      rulesTableModel.fireTableRowsInserted(myRules.size - 1, myRules.size - 1)
      k.element = myRules.size - 1
      selectRow(k.element)
    }

    private fun NamingPolicyEditor.removeRule(it: AnActionButton?) {
      // The last remaining row is never removed, so buildPolicy always has a main rule.
      if (myRules.size <= 1) return
      val selectedRow = Ref.IntRef()
      selectedRow.element = myRulesTable.selectedRow
      if (selectedRow.element >= 0) {
        myNamingChangeTracker.runWithoutChanges {
          removeRuleAt(selectedRow)
        }
        myNamingChangeTracker.policyChangedInPolicyEditor()
      }
    }

    private fun NamingPolicyEditor.removeRuleAt(selectedRow: Ref.IntRef) {
      myRulesTableSelectionModel.clearSelection()
      myRules.removeAt(selectedRow.element)
      rulesTableModel.fireTableRowsDeleted(selectedRow.element, selectedRow.element)

      // After deleting row i, the row above it (i-1) is selected. For example, removing row 2 of 4
      // selects row 1. Deleting row 0 promotes the first extra rule to main rule and selects it as
      // the new row 0.
      if (selectedRow.element > 0) {
        selectedRow.element--
      }
      else {
        selectedRow.element = 0
      }

      selectRow(selectedRow.element)
    }

    private fun NamingPolicyEditor.moveRuleUp(it: AnActionButton?) {
      val selectedRow = myRulesTable.selectedRow
      // Row 0 cannot move up. Moving row 1 up swaps it with the main rule, so the moved rule
      // becomes the default.
      if (selectedRow > 0) {
        moveRow(selectedRow, selectedRow - 1)
      }
    }

    /**
     * A row moves down only when a row exists below it. With 3 rows, row 2 stays where it is.
     */
    private fun NamingPolicyEditor.moveRuleDown(it: AnActionButton?) {
      val selectedRow = myRulesTable.selectedRow
      // With no selection (-1) nothing moves.
      if (selectedRow >= 0 && selectedRow < myRules.size - 1) {
        moveRow(selectedRow, selectedRow + 1)
      }
    }

    /**Need to disable AddAction if no policy is selected*/
    private fun NamingPolicyEditor.isEditorActive(it: AnActionEvent): Boolean {
      return myNamingChangeTracker.hasPolicyInEditor()
    }

    /**Need to disable RemoveAction if no policy is selected*/
    private fun NamingPolicyEditor.canRemoveRule(it: AnActionEvent): Boolean {
      // Also disabled when only one row remains, which matches removeRule's own guard.
      return myNamingChangeTracker.hasPolicyInEditor() && myRules.size > 1
    }

    /**
     * Swaps the two entries in place, redraws the rows between them, and selects the destination
     * so the moved rule stays selected. Callers pass adjacent indices.
     */
    private fun NamingPolicyEditor.swapRules(left: Int, right: Int) {
      val t = myRules[left]
      val s = myRules[right]
      myRules[right] = t
      myRules[left] = s
      rulesTableModel.fireTableRowsUpdated(minOf(left, right), maxOf(left, right))
      selectRow(right)
    }
  }

  /**
   * The table and its selection model are created before the listener is attached. The tracker's
   * lateinit callbacks are assigned at the end, so the tracker must not drive this editor until
   * construction has finished.
   */
  init {
    val styleConverter = NamingStyleKindsConverter()
    val namingRuleEditor = NamingRuleEditor(styleConverter, myNamingChangeTracker)
    layout = BorderLayout()
    val checkBoxPanel = JPanel()
    checkBoxPanel.layout = FlowLayout(FlowLayout.LEFT)
    myInspectionsEnabledCheckBox.text = RiderSettingsBundle.message("NamingPolicyEditor.checkbox.enable.inspection")
    myInspectionsEnabledCheckBox.alignmentX = LEFT_ALIGNMENT
    checkBoxPanel.alignmentX = LEFT_ALIGNMENT
    checkBoxPanel.add(myInspectionsEnabledCheckBox)
    add(checkBoxPanel, BorderLayout.PAGE_END)
    val model = RulesTableModel(styleConverter)
    myRulesTable = JBTable(model)
    myRulesTableSelectionModel = myRulesTable.selectionModel
    // Single selection lets selectedRow name the one rule being edited.
    myRulesTableSelectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
    myRulesTableSelectionModel.addListSelectionListener { e: ListSelectionEvent -> onRowSelectionChanged(namingRuleEditor, e) }
    val leftPanel = JPanel()
    leftPanel.layout = BorderLayout()
    leftPanel.add(namingRuleEditor, BorderLayout.PAGE_END)
    leftPanel.add(createToolbarPanel(myRulesTable))
    add(leftPanel)
    myInspectionsEnabledCheckBox.addActionListener { e: ActionEvent -> onInspectionToggled(e) }
    // Starts disabled with no policy loaded; applyPolicy enables it once a policy is shown.
    myInspectionsEnabledCheckBox.isEnabled = false

    // Operations
    myNamingChangeTracker.updateToPolicyEditor = { policy: NamingPolicy? -> applyPolicy(policy) }
    myNamingChangeTracker.updateFromPolicyEditor = { buildPolicy() }
    myNamingChangeTracker.updateFromRuleEditor = { prefix: String, suffix: String, kind: NamingStyleKinds ->updateSelectedRule(prefix, suffix, kind)  }
  }

  /**
   * Add is enabled whenever a policy is loaded. Remove is enabled only when more than one rule
   * remains. The move buttons have no custom updater and rely on the guards in moveRuleUp and
   * moveRuleDown.
   */
  private fun createToolbarPanel(table: JBTable): JPanel {
    val addRuleHandler = AnActionButtonRunnable { b: AnActionButton? -> addRule(b) }
    val remRuleHandler = AnActionButtonRunnable { b: AnActionButton? -> removeRule(b) }
    val upRuleHandler = AnActionButtonRunnable { b: AnActionButton? -> moveRuleUp(b) }
    val dwRuleHandler = AnActionButtonRunnable { b: AnActionButton? -> moveRuleDown(b) }
    return ToolbarDecorator.createDecorator(table)
      .setAddAction(addRuleHandler).setAddActionUpdater { e: AnActionEvent -> isEditorActive(e) }
      .setRemoveAction(remRuleHandler).setRemoveActionUpdater { e: AnActionEvent -> canRemoveRule(e) }
      .setMoveUpAction(upRuleHandler)
      .setMoveDownAction(dwRuleHandler)
      .createPanel()
  }

  /**
   * Swaps the rows with changes ignored, then pushes the reordered policy once.
   */
  private fun moveRow(from: Int, to: Int) {
    myNamingChangeTracker.runWithoutChanges {
      swapRules(from, to)
    }
    myNamingChangeTracker.policyChangedInPolicyEditor()
  }

  private fun selectRow(k: Int) {
    myRulesTableSelectionModel.setSelectionInterval(k, k)
  }
}

/**
 * Builds the three-column tree table of naming rule items from content.items. It rebuilds the
 * nodes whenever the item list changes and forwards row selection to the tracker. Each item's
 * policy is watched under a nested lifetime that is replaced on every reload, so the subscriptions
 * for an old list end when the list is rebuilt.
 */
fun buildNamingRuleItemsTree(
    lifetime: Lifetime,
    content: NamingPageContentBase,
    namingChangeTracker: NamingChangeTracker
): CodeStyleTreeTable {

    val columns = arrayOf<ColumnInfo<Any, Any>>(
        DescriptionColumnInfo(),
        ModificationColumnInfo(),
        PreviewColumnInfo()
    )

    val mutableTreeNode = DefaultMutableTreeNode()
    val tableModel = ListTreeTableModel(mutableTreeNode, columns)

    val treeTable = CodeStyleTreeTable(columns, tableModel) { it.description().orEmpty() }
    treeTable.isRootVisible = false

    // Nested lifetime of the subscriptions to the current rule items' policies
    val namingPolicyAndRuleLifetime = com.intellij.openapi.util.Ref.create<LifetimeDefinition>()
    // This only appends nodes, so callers must remove the old children first. The row to restore
    // is clamped. For example, previous row 7 with 5 items selects row 4.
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
            treeTable.selectionModel.leadSelectionIndex = lastSelectedRow.coerceIn(0, treeTable.rowCount - 1)
    }

    reloadRuleItems(0)

    // The old lead row is saved before clearing. The selection is cleared before the nodes are
    // removed, so the selection listener sees -1 rather than looking up items by a row from the
    // old list.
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

    treeTable.columnModel.selectionModel.anchorSelectionIndex = 1
    treeTable.columnModel.selectionModel.leadSelectionIndex = 1

    // The second column is fixed at 7 pixels wide.
    treeTable.columnModel.getColumn(1).maxWidth = 7
    treeTable.columnModel.getColumn(1).minWidth = 7

    // The width is the tree's preferred width plus the width of a sample label, each padded by 10
    // pixels. The height is 20.
    treeTable.preferredScrollableViewportSize = Dimension(
        tree.preferredScrollableViewportSize.width + 10 +
                JLabel(ApplicationBundle.message("option.table.sizing.text")).preferredSize.width + 10, 20
    )

    // The root is hidden and each item is a direct child, so table rows line up one-to-one with
    // content.items. Cleared selections and out-of-range rows are ignored.
    treeTable.selectionModel.addListSelectionListener { event ->
        val selectedRow = treeTable.selectedRow

        if (selectedRow == -1)
            return@addListSelectionListener

        val items = content.items.valueOrEmpty()

        if (selectedRow >= items.size)
            return@addListSelectionListener

        val selectedRuleItem = items[selectedRow]
        namingChangeTracker.namingRuleSelectionChanged(selectedRuleItem)
    }
    // Standard Swing client property that stops cell editing when the table loses focus.
    treeTable.putClientProperty("terminateEditOnFocusLost", true)

    return treeTable
}

/**
 * Supplies the text for a path to the tree table. A path not ending in a NamingTreeNode gives
 * null, which the caller turns into an empty string.
 */
private fun TreePath.description(): String? {
    val node = lastPathComponent as? NamingTreeNode
    return node?.model?.description
}
