/*
 * reset copies the option's list into value and redraws the panel. Each pick in the popup calls
 * moveUp, which swaps the item with the one before it and stops editing, so the table takes the
 * new order. A disabled cell, or a list with fewer than two items, gets no popup, since nothing
 * could move.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.rd.ide.model.CodeStyleOrderedCollectionOption
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rider.settings.tree.renderers.CodeStyleOrderedCollectionRenderer
import java.awt.Point
import javax.swing.JTable

/** Reorders an ordered collection option: a popup under the cell lists the items, and the one chosen moves one place up. */
class OrderedCollectionEditor {
  val selectedValuePanel = CodeStyleOrderedCollectionRenderer()
  var value: List<String> = emptyList()
    private set

  fun reset(option: CodeStyleOrderedCollectionOption, table: JTable, row: Int, column: Int, enabled: Boolean, isHighlighted: Boolean, @NlsContexts.Tooltip tooltip: String?) {
    value = option.value.valueOrDefault(emptyList())
    selectedValuePanel.reset(option, enabled, isHighlighted, tooltip)
    if (!enabled || value.size < 2) return

    val rectangle = table.getCellRect(row, column, true)
    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(value)
      .setItemChosenCallback { moveUp(it, table) }
      .disableSurrenderFocusOnKeystroke(table)
      .createPopup()
      .show(RelativePoint(table, Point(rectangle.x, rectangle.y + table.rowHeight)))
  }

  private fun moveUp(item: String, table: JTable) {
    val index = value.indexOf(item)
    // The first item, or one no longer in the list, stays where it is.
    if (index <= 0) return
    // removeAt runs first, and the item is then inserted one place earlier: [a, b, c] with c
    // chosen gives [a, c, b].
    value = value.toMutableList().apply { add(index - 1, removeAt(index)) }
    table.cellEditor?.stopCellEditing()
  }
}
