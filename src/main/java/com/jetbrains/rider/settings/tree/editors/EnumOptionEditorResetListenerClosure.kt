package com.jetbrains.rider.settings.tree.editors

import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import javax.swing.JTable

/** When the value popup closes, the cell stops editing and the table takes the focus back. */
class EnumOptionEditorResetListenerClosure(private val table: JTable) : JBPopupListener {
  override fun onClosed(event: LightweightWindowEvent) {
    table.cellEditor?.cancelCellEditing()
    table.requestFocusInWindow()
  }
}
