/*
 * Action that resets the parallel stacks view to its default zoom. It is enabled only when the
 * event yields a view that is ready and not already at default zoom.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.xdebugger.impl.parallelStacks.base.XDebuggerParallelStacksBundle

class ResizeToActualSizeAction : DumbAwareAction(
  XDebuggerParallelStacksBundle.message("action.actual.size.text"),
  XDebuggerParallelStacksBundle.message("action.actual.size.description"),
  AllIcons.Graph.ActualZoom
), ParallelStacksAction {
  override fun actionPerformed(e: AnActionEvent) {
    getParallelStacksView(e)?.setDefaultZoom()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val view = getParallelStacksView(e)
    // A missing view falls through the elvis to false; e.g. a ready view already at default zoom
    // is disabled, since resetting would change nothing.
    presentation.isEnabled = view?.let { it.isReady() && !it.isDefaultZoom() } ?: false
  }


  /**
   * Update runs on the EDT, where the view's state is queried.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
