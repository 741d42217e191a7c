/*
 * Adds chaining helpers to both popup builder kinds. While the popup is open, they stop a table
 * from handing focus to a cell editor when a key is pressed. The table's prior setting is switched
 * off just before the popup shows and restored when it closes, so keys typed into the popup do not
 * start editing the table underneath.
 */
package com.jetbrains.rider.settings.tree.editors

import com.intellij.openapi.ui.popup.ComponentPopupBuilder
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupChooserBuilder
import com.intellij.ui.table.JBTable
import javax.swing.JTable

fun <T : Any> PopupChooserBuilder<T>.disableSurrenderFocusOnKeystroke(table: JTable): PopupChooserBuilder<T> {
  // The getter has a different spelling on JBTable, hence the branch. The value is captured when
  // this helper is called, not when the popup later opens.
  val surrendersFocusOnKeystrokeOldValue = if (table is JBTable) table.surrendersFocusOnKeyStroke() else table.surrendersFocusOnKeystroke
  addListener(object : JBPopupListener {
    override fun beforeShown(event: LightweightWindowEvent) = table.setSurrendersFocusOnKeystroke(false)
    override fun onClosed(event: LightweightWindowEvent) = table.setSurrendersFocusOnKeystroke(surrendersFocusOnKeystrokeOldValue)
  })
  return this
}

fun ComponentPopupBuilder.disableSurrenderFocusOnKeystroke(table: JTable): ComponentPopupBuilder {
  val surrendersFocusOnKeystrokeOldValue = if (table is JBTable) table.surrendersFocusOnKeyStroke() else table.surrendersFocusOnKeystroke
  addListener(object : JBPopupListener {
    override fun beforeShown(event: LightweightWindowEvent) = table.setSurrendersFocusOnKeystroke(false)
    override fun onClosed(event: LightweightWindowEvent) = table.setSurrendersFocusOnKeystroke(surrendersFocusOnKeystrokeOldValue)
  })
  return this
}
