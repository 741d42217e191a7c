/*
 * Action that zooms the parallel stacks view in one step; enablement is delegated to the view's
 * own check of whether it can zoom further in.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.xdebugger.impl.parallelStacks.base.XDebuggerParallelStacksBundle

internal class ZoomInAction : DumbAwareAction(
  XDebuggerParallelStacksBundle.message("action.zoom.in.text"),
  XDebuggerParallelStacksBundle.message("action.zoom.in.description"),
  AllIcons.Graph.ZoomIn
), ParallelStacksAction {
  override fun actionPerformed(e: AnActionEvent) {
    getParallelStacksView(e)?.zoomIn()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val view = getParallelStacksView(e)
    // Unlike the fit and reset actions there is no separate isReady check here; canBeZoomedIn
    // alone decides, and a missing view disables it.
    presentation.isEnabled = view?.canBeZoomedIn() ?: false
  }


  /**
   * Update runs on the EDT, where the view's state is queried.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
