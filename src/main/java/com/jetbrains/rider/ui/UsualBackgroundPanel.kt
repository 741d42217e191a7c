/*
 * A border-layout panel whose background always reports RiderUI.usualBackgroundColor, ignoring any
 * value set through setBackground.
 */
package com.jetbrains.rider.ui

import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Color

public class UsualBackgroundPanel : BorderLayoutPanel() {
  public override fun getBackground(): Color {
    return RiderUI.usualBackgroundColor
  }

}
