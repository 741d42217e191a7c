/*
 * Keeps one value shared by reset, the popup and toggle. reset loads the option's flags into value
 * and redraws the panel. The popup's renderer reads value each time it draws a row. toggle
 * replaces value and then stops editing, so the table takes the result. A disabled cell gets only
 * the panel and no popup.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.CodeStyleFlaggedEnumOption
import com.jetbrains.rd.ide.model.CodeStyleFlags
import com.jetbrains.rider.model.EnumWithValue
import com.jetbrains.rider.settings.tree.renderers.FlaggedEnumRenderer
import java.awt.Point
import javax.swing.JTable

/**
 * Edits the flags of a flagged enum option: a popup under the cell lists the flags, each marked when set;
 * choosing one sets or clears it and the table takes the new flags.
 */
class FlaggedEnumOptionEditor {
  val selectedValuePanel = FlaggedEnumRenderer()
  var value: CodeStyleFlags = CodeStyleFlags(emptyList())
    private set

  fun reset(option: CodeStyleFlaggedEnumOption, table: JTable, row: Int, column: Int, enabled: Boolean, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
    // An option with no value yet starts from no flags.
    value = option.value.valueOrNull ?: CodeStyleFlags(emptyList())
    selectedValuePanel.reset(option, enabled, isHighlighted, tooltip)
    if (!enabled) return

    // The popup opens one row height below the cell's top-left corner, so it appears just under
    // the cell.
    val rectangle = table.getCellRect(row, column, true)
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(option.possibleValues)
      .setRenderer { list, item, index, selected, focused ->
        javax.swing.DefaultListCellRenderer().getListCellRendererComponent(list, "[${if (item.value in value.values) "x" else " "}] ${item.presentation}", index, selected, focused)
      }
      .setItemChosenCallback { toggle(it, table) }
      .disableSurrenderFocusOnKeystroke(table)
      .createPopup()
      .show(RelativePoint(table, Point(rectangle.x, rectangle.y + table.rowHeight)))
  }

  private fun toggle(flag: EnumWithValue, table: JTable) {
    // Flags are kept as a list. Values [1, 4] with flag 4 chosen gives [1]; with flag 2 chosen it
    // gives [1, 4, 2].
    value = CodeStyleFlags(if (flag.value in value.values) value.values - flag.value else value.values + flag.value)
    // Stopping the edit lets the table commit value as the cell's new flags.
    table.cellEditor?.stopCellEditing()
  }
}
