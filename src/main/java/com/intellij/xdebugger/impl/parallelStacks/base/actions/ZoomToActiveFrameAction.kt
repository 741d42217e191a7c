/*
 * Action that zooms the parallel stacks view to its active frame, using the shared fit-selected
 * icon; it is enabled only when the event yields a view that is ready.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.xdebugger.impl.parallelStacks.base.XDebuggerParallelStacksBundle
import icons.PlatformDebuggerParallelStacksIcons

class ZoomToActiveFrameAction : DumbAwareAction(
  XDebuggerParallelStacksBundle.message("action.zoom.to.active.frame.text"),
  XDebuggerParallelStacksBundle.message("action.zoom.to.active.frame.description"),
  PlatformDebuggerParallelStacksIcons.FitSelected
), ParallelStacksAction {
  override fun actionPerformed(e: AnActionEvent) {
    getParallelStacksView(e)?.zoomToActiveFrame()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val view = getParallelStacksView(e)
    // Readiness is the only condition, so the action stays enabled while ready even if the view is
    // already focused on the active frame.
    presentation.isEnabled = view?.isReady() ?: false
  }


  /**
   * Update runs on the EDT, where the view's state is queried.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
