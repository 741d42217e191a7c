/*
 * Builds a tree table of code style options from a list of options, where nested groups become
 * child nodes under a hidden root. Filling the tree happens first and reports whether any option
 * has a severity, and that answer decides whether a third notify column is added. The table is
 * created only after filling, so the listeners registered during filling reach it through a shared
 * Refresher that gets the table afterwards. Edits in the value and notify columns request a
 * validate and repaint through an Alarm with a 100 ms delay, while option value and enabled
 * changes repaint at once.
 */
package com.jetbrains.rider.settings.tree

import com.intellij.openapi.Disposable
import com.intellij.ui.treeStructure.treetable.ListTreeTableModel
import com.intellij.util.Alarm
import com.intellij.util.ui.ColumnInfo
import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleFlaggedEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.CodeStyleOrderedCollectionOption
import com.jetbrains.rd.ide.model.CodeStyleStringOption
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.CodeStylePageContent
import com.jetbrains.rider.settings.tree.columns.NotifyColumnInfo
import com.jetbrains.rider.settings.tree.columns.TitleColumnInfo
import com.jetbrains.rider.settings.tree.columns.ValueColumnInfo
import com.jetbrains.rider.settings.util.TreeUtil
import com.jetbrains.rider.ui.components.table.TableEmptyHeaderCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.tree.DefaultMutableTreeNode

/**
 * The column infos and the title renderer are instance fields, so every tree built by one factory
 * shares them and the update callbacks wired in createTree.
 */
class CodeStyleTreeFactory(val parentDisposable: Disposable) {
  private val titleColumnInfo = TitleColumnInfo()
  private val valueColumnInfo = ValueColumnInfo()
  private val notifyColumnInfo = NotifyColumnInfo()
  private val myTitleRenderer = CodeStyleTreeCellRenderer()

  fun createTree(content: CodeStylePageContent, lifetime: Lifetime) =
    createTree { rootNode, refresher ->
      content.fillTreeFromContent(lifetime, rootNode, refresher)
    }.apply {
      selectionModel.addListSelectionListener(TreeListSelectionListener(this, content))
    }

  /**
   * The filler runs before any table exists, so refresher.treeTable is still null then and refresh
   * calls do nothing until the table is assigned below.
   */
  fun createTree(filler: (rootNode: DefaultMutableTreeNode, refresher: Refresher) -> Boolean) =
    DefaultMutableTreeNode().let { rootNode ->
      Refresher().let { refresher ->
        val notifyColumnExist = filler(rootNode, refresher)
        val columns = createColumns(notifyColumnExist)
        val treeModel = ListTreeTableModel(rootNode, columns)

        CodeStyleTreeTable(columns, treeModel) { treePath -> ((treePath.lastPathComponent as? CodeStyleTreeNodeBase)?.description ?: "") }.apply {
          refresher.treeTable = this
          setRootVisible(false)
          tree.also {
            it.cellRenderer = myTitleRenderer
            it.showsRootHandles = true
          }
          setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
          tableHeader.defaultRenderer = TableEmptyHeaderCellRenderer()
          tableHeader.reorderingAllowed = false
          // The title column width comes from integer division. With 3 columns it is 100 / 3 = 33,
          // times 1.2 = 39.6, truncated to 39 percent. With 2 columns it is 50 times 1.2 = 60
          // percent.
          TreeUtil.fitColumnWidthPercent(0, this, (1.2 * (100 / columnCount)).toInt(), true)
          TreeUtil.expandTree(tree)

          // Anchor and lead go to column index 1, which is always the value column in
          // createColumns.
          columnModel.selectionModel.setAnchorSelectionIndex(1)
          columnModel.selectionModel.setLeadSelectionIndex(1)

          // This is a standard JTable client property, and it stops an open cell edit when the
          // table loses focus.
          putClientProperty("terminateEditOnFocusLost", true)

          // The alarm is bound to this table and is disposed together with parentDisposable.
          val alarm = Alarm(this, parentDisposable)
          val updateTask = { scheduleRepaint(alarm, this) }

          valueColumnInfo.setOnUpdate(updateTask)
          // When there is a notify column, its updates also trigger a repaint of this table.
          if (notifyColumnExist)
            notifyColumnInfo.onUpdate = updateTask
        }
      }
    }

  /**
   * CodeStyleTreeTable looks up renderers and editors by indexing this array with the table
   * column, so this order must match the model's column order.
   */
  private fun createColumns(notifyColumnExist: Boolean): Array<ColumnInfo<Any, Any>> =
    when (notifyColumnExist) {
      true -> arrayOf(titleColumnInfo, valueColumnInfo, notifyColumnInfo)
      false -> arrayOf(titleColumnInfo, valueColumnInfo)
    }

  /**
   * This holder lets listeners that are registered before the table exists repaint it later. If
   * treeTable is null, refresh is a no-op.
   */
  class Refresher {
    var treeTable: CodeStyleTreeTable? = null
    fun refresh() {
      treeTable?.repaint()
    }
  }

  companion object {
    private fun scheduleRepaint(alarm: Alarm, table: CodeStyleTreeTable) {
      alarm.addComponentRequest({ repaintTable(table) }, 100)
    }

    private fun repaintTable(table: CodeStyleTreeTable) {
      table.validate()
      table.repaint()
    }

    private fun CodeStylePageContent.fillTreeFromContent(
      lifetime: Lifetime,
      rootNode: DefaultMutableTreeNode,
      refresher: Refresher
    ) = this@fillTreeFromContent.options.fillOptions(lifetime, rootNode, refresher)

    /**
     * Returns true if any option in this list, or in any nested group at any depth, has a non-null
     * severity. For example, a group holding a bool option with null severity and an enum option
     * with a severity returns true.
     */
    private fun List<CodeStyleOptionBase>.fillOptions(
      lifetime: Lifetime,
      groupNode: DefaultMutableTreeNode,
      refresher: Refresher
    ): Boolean {
      var notifyColumnExist = false

      // The recursive call sits left of || so that it always runs. If it were on the right,
      // short-circuiting would skip filling a group's children once the flag was already true.
      this.forEach { option ->
        CodeStyleTreeNode(option).let { node ->
          when (option) {
            is CodeStyleGroupOption -> notifyColumnExist = option.children.fillOptions(lifetime, node, refresher) || notifyColumnExist // order is important!
            else -> notifyColumnExist = option.severity != null || notifyColumnExist // order is important!
          }
          // The node is attached only after its own subtree has been filled.
          groupNode.add(node)

          // This when has no else branch, so group options and any other types get no value
          // listener, only the isEnabled listener below.
          when (option) {
            is CodeStyleEnumOption -> option.value.change.advise(lifetime) { onEnumChanged(refresher) }
            is CodeStyleBoolOption -> option.value.change.advise(lifetime) { onBoolChanged(refresher) }
            is CodeStyleFlaggedEnumOption -> option.value.change.advise(lifetime) { onFlaggedEnumChanged(refresher) }
            is CodeStyleNumericOption -> option.value.change.advise(lifetime) { onNumericChanged(refresher) }
            is CodeStyleStringOption -> option.value.change.advise(lifetime) { onStringChanged(refresher) }
            is CodeStyleOrderedCollectionOption -> option.value.change.advise(lifetime) { onCollectionChanged(refresher) }
          }

          // Every option, groups included, repaints the table when its enabled state changes, for
          // as long as the lifetime lasts.
          option.isEnabled.change.advise(lifetime) { onEnabledChanged(refresher) }
        }
      }
      return notifyColumnExist
    }

    private fun onEnumChanged(refresher: Refresher) = refresher.refresh()
    private fun onBoolChanged(refresher: Refresher) = refresher.refresh()
    private fun onFlaggedEnumChanged(refresher: Refresher) = refresher.refresh()
    private fun onNumericChanged(refresher: Refresher) = refresher.refresh()
    private fun onStringChanged(refresher: Refresher) = refresher.refresh()
    private fun onCollectionChanged(refresher: Refresher) = refresher.refresh()
    private fun onEnabledChanged(refresher: Refresher) = refresher.refresh()
  }
}
