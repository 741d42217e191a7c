package com.jetbrains.rider.refactorings

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.jetbrains.rider.settings.RdClientDotnetBundle

/** Whether selecting a node in the pull tool window navigates to its member, and the toolbar toggle that switches it. */
class PullToolWindowPanelAutoscrollHandlerClosure {
  var autoscrollMode = false

  fun createToggleAction(): AnAction = object : ToggleAction(RdClientDotnetBundle.message("PullToolWindowPanel.action.autoscroll.text"), null, AllIcons.General.AutoscrollToSource) {
    override fun isSelected(e: AnActionEvent) = autoscrollMode

    override fun setSelected(e: AnActionEvent, state: Boolean) {
      autoscrollMode = state
    }
  }
}
