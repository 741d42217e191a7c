// Stand-in for the host platform's action that switches all inlay hints on or off, through the InlayHintsSwitch service.
package com.intellij.codeInsight.hints

import com.intellij.idea.HostConsole
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager

class ToggleInlayHintsGloballyAction : AnAction("Show Inlay Hints") {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val switch = ApplicationManager.getApplication().getService(InlayHintsSwitch::class.java)
    switch.setEnabled(project, !switch.isEnabled(project))
    HostConsole.output.println("Inlay hints ${if (switch.isEnabled(project)) "on" else "off"}")
  }
}
