/*
 * Shows a context menu for the list item under the popup trigger point, with the menu built by the
 * supplied function from that item.
 */
package com.jetbrains.rider.ui

import com.intellij.ui.PopupHandler
import com.intellij.ui.components.JBList
import java.awt.Component
import java.awt.Point
import javax.swing.DefaultListModel
import javax.swing.JPopupMenu

public class ListPopupHandler(private val list: JBList<*>, private val createPopup: (Any) -> JPopupMenu) : PopupHandler() {
  public override fun invokePopup(comp: Component, x: Int, y: Int): Unit {
    // The point is moved up one pixel before hit-testing, and -1 means no item, for example in an
    // empty list.
    val index: Int = list.locationToIndex(Point(x, y - 1))
    if (index == -1) return Unit
    // The model must be a DefaultListModel, and a null element ends without a popup.
    val popupType: Any = (list.getModel() as DefaultListModel<*>).get(index) ?: return Unit
    this.createPopup(popupType).show(list, x, y)
  }
}
