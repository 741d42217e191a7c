/*
 * Renders the value column of the code style tree table. It finds the tree node behind each row
 * and picks a presenter by the type of that node's option. One instance of each presenter is
 * created up front and reset for every cell, so a returned component holds its state only until
 * the next call. Nodes that are not CodeStyleTreeNode, and options of unhandled type, render as a
 * blank panel.
 */
package com.jetbrains.rider.settings.tree.renderers

import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.treeStructure.treetable.TreeTable
import com.jetbrains.rd.ide.model.CodeStyleBoolOption
import com.jetbrains.rd.ide.model.CodeStyleEnumOption
import com.jetbrains.rd.ide.model.CodeStyleFlaggedEnumOption
import com.jetbrains.rd.ide.model.CodeStyleGroupOption
import com.jetbrains.rd.ide.model.CodeStyleNumericOption
import com.jetbrains.rd.ide.model.CodeStyleOptionBase
import com.jetbrains.rd.ide.model.CodeStyleOrderedCollectionOption
import com.jetbrains.rd.ide.model.CodeStyleStringOption
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.settings.tree.CodeStyleTreeNode
import com.jetbrains.rider.settings.tree.RendererDecorator
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.table.TableCellRenderer
import javax.swing.tree.DefaultMutableTreeNode
import org.jetbrains.annotations.Nls

class NodeValueRenderer : TableCellRenderer {
  private val myBoolPresenter = BoolRenderer()
  private val myEnumPresenter = EnumRenderer()
  private val myFlaggedEnumRenderer = FlaggedEnumRenderer()
  private val myNumericLabel = JLabel()
  private val myStringLabel = JLabel()
  private val myOrderedCollectionRenderer = CodeStyleOrderedCollectionRenderer()
  private val myEmptyLabel = JPanel()


  init {
    val decorator = RendererDecorator()
    decorator.decorate(myNumericLabel)
    // Opaque is set so that a background assigned later actually paints behind the label text.
    myNumericLabel.isOpaque = true
    decorator.decorate(myStringLabel)
    myStringLabel.isOpaque = true
    decorator.decorate(myEmptyLabel)
  }

  override fun getTableCellRendererComponent(
    table: JTable?,
    value: Any?,
    isSelected: Boolean,
    hasFocus: Boolean,
    row: Int,
    column: Int
  ): Component {
    var isEnabled = true
    var isHighlighted = false
    var tooltip: @Nls String? = null
    // The table must be a TreeTable, because the row index is mapped through its tree to find the
    // node. A table of another type fails this cast.
    val treeTable = table as TreeTable
    val node = (treeTable.tree.getPathForRow(row).lastPathComponent) as DefaultMutableTreeNode
    var option: CodeStyleOptionBase? = null
    if (node is CodeStyleTreeNode) {
      isEnabled = node.isEnabled
      option = node.model
      isHighlighted = node.isHighlighted
      tooltip = node.tooltip()
    }
    // A disabled table makes every cell look disabled, overriding the node's own state.
    if(!treeTable.isEnabled) {
      isEnabled = false
    }
    val valueRenderer = createOptionRenderer(option, value, isEnabled, isHighlighted, tooltip)
    // Presenters set the background only for highlighted cells. A shared component that showed a
    // highlighted cell earlier is therefore reset to the table background here.
    if (!isHighlighted) {
      valueRenderer.background = treeTable.background
    }
    return valueRenderer
  }

  private fun createOptionRenderer(
    option: CodeStyleOptionBase?,
    value: Any?,
    isEnabled: Boolean,
    isHighlighted: Boolean,
    @NlsContexts.Tooltip tooltip: String?
  ): Component {
    if (option is CodeStyleBoolOption) {
      // Each branch expects value in the form its option type uses: Boolean here, EnumWithValue
      // for enums and String for strings. The flagged-enum and ordered-collection presenters
      // ignore value and read the option itself.
      myBoolPresenter.reset(value as Boolean, isEnabled, isHighlighted, tooltip)
      return myBoolPresenter
    }

    if (option is CodeStyleEnumOption) {
      myEnumPresenter.reset((value as EnumWithValue).presentation, isEnabled, isHighlighted, tooltip)
      return myEnumPresenter
    }

    if (option is CodeStyleFlaggedEnumOption) {
      myFlaggedEnumRenderer.reset(option, isEnabled, isHighlighted, tooltip)
      return myFlaggedEnumRenderer
    }

    if (option is CodeStyleNumericOption) {
      // The value is shown through toString, so a null value prints as the text "null".
      myNumericLabel.text = value.toString()
      myNumericLabel.isEnabled = isEnabled
      myNumericLabel.toolTipText = null
      if (isHighlighted) {
        myNumericLabel.background = Common.Resources.highlightedBackgroundColor
        // The tooltip is only applied to highlighted numeric cells; other rows show none.
        if (tooltip != null) {
          myNumericLabel.toolTipText = tooltip
        }
      }
      return myNumericLabel
    }

    if (option is CodeStyleStringOption) {
      myStringLabel.text = value as String
      myStringLabel.isEnabled = isEnabled
      // The tooltip is cleared first so one set for an earlier highlighted row does not linger. As
      // with numeric cells, only highlighted cells get a tooltip.
      myStringLabel.toolTipText = null
      if (isHighlighted) {
        myStringLabel.background = Common.Resources.highlightedBackgroundColor
        if (tooltip != null) {
          myStringLabel.toolTipText = tooltip
        }
      }
      return myStringLabel
    }

    if (option is CodeStyleOrderedCollectionOption) {
      myOrderedCollectionRenderer.reset(option, isEnabled, isHighlighted, tooltip)
      return myOrderedCollectionRenderer
    }
    if (option is CodeStyleGroupOption) {
      return myEmptyLabel
    }
    return myEmptyLabel
  }
}
