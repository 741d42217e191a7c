// Stand-in for the host platform's "Power Save Mode" toggle (File menu): switches power save mode on or off.
package com.intellij.ide.actions

import com.intellij.ide.PowerSaveMode
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class TogglePowerSaveAction : AnAction("Power Save Mode") {
  override fun actionPerformed(e: AnActionEvent) = PowerSaveMode.setEnabled(!PowerSaveMode.isEnabled())
}
