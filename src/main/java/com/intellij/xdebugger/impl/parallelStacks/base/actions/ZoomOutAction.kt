/*
 * Action that zooms the parallel stacks view out one step; enablement is delegated to the view's
 * own check of whether it can zoom further out.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.xdebugger.impl.parallelStacks.base.XDebuggerParallelStacksBundle

class ZoomOutAction : DumbAwareAction(
  XDebuggerParallelStacksBundle.message("action.zoom.out.text"),
  XDebuggerParallelStacksBundle.message("action.zoom.out.description"),
  AllIcons.Graph.ZoomOut
), ParallelStacksAction {
  override fun actionPerformed(e: AnActionEvent) {
    getParallelStacksView(e)?.zoomOut()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val view = getParallelStacksView(e)
    // There is no separate isReady check; canBeZoomedOut alone decides, and a missing view
    // disables the action through the elvis.
    presentation.isEnabled = view?.canBeZoomedOut() ?: false
  }


  /**
   * Update runs on the EDT, where the view's state is queried.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
