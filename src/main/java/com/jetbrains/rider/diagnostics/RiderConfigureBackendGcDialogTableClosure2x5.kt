/*
 * Popup handler for the backend GC options table that maps the click point to a row and shows the
 * dialog's popup for that row's option at the same point.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.ide.DataManager
import com.intellij.ui.PopupHandler
import com.intellij.ui.awt.RelativePoint

import java.awt.Component
import java.awt.Point

class RiderConfigureBackendGcDialogTableClosure2x5(
    private val table: RiderConfigureBackendGcDialogTableClosure,
    private val dialog: RiderConfigureBackendGcDialog
) : PopupHandler() {
    override fun invokePopup(comp: Component?, x: Int, y: Int) {
        val index = table.rowAtPoint(Point(x, y))
        // rowAtPoint gives -1 outside any row, and both bounds checks keep knownOptions[index] in
        // range; a null component shows nothing.
        if (index < 0 || index >= dialog.knownOptions.size) return
        if (comp != null) {
            val context = DataManager.getInstance().getDataContext(comp, x, y)
            dialog
                .createPopup(dialog.knownOptions[index], context)
                .show(RelativePoint(comp, Point(x, y)))
        }
    }
}
