package com.jetbrains.rider.ui

import java.awt.Color
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke
import javax.swing.UIManager

/**
 * Shared look and key handling of the front end's own panels.
 */
object RiderUI {
  /** The background of ordinary panels, as the look and feel gives it. */
  val usualBackgroundColor: Color
    get() = UIManager.getColor("Panel.background") ?: Color.WHITE

  /**
   * Runs [action] instead of what the component does itself when [keyStroke] (AWT key stroke text, e.g.
   * "alt ENTER") is pressed while it has the focus.
   */
  fun overrideKeyStroke(component: JComponent, keyStroke: String, action: () -> Unit) {
    val stroke = requireNotNull(KeyStroke.getKeyStroke(keyStroke)) { "Not a key stroke: $keyStroke" }
    val key = "RiderUI.override.$keyStroke"
    component.getInputMap(JComponent.WHEN_FOCUSED).put(stroke, key)
    component.actionMap.put(key, object : AbstractAction() {
      override fun actionPerformed(e: ActionEvent?) = action()
    })
  }
}
