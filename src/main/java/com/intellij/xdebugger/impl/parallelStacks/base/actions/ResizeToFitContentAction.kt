/*
 * Action that resizes the parallel stacks view so its content fits; it is enabled only when the
 * event yields a view and that view reports ready.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.xdebugger.impl.parallelStacks.base.XDebuggerParallelStacksBundle

class ResizeToFitContentAction : DumbAwareAction(
  XDebuggerParallelStacksBundle.message("action.fit.content.text"),
  XDebuggerParallelStacksBundle.message("action.fit.content.description"),
  AllIcons.General.FitContent
), ParallelStacksAction {
  override fun actionPerformed(e: AnActionEvent) {
    getParallelStacksView(e)?.resizeToFitContent()
  }

  override fun update(e: AnActionEvent) {
    val presentation = e.presentation
    val view = getParallelStacksView(e)
    // Without a view the elvis gives false, so the action is disabled rather than left in its
    // previous state.
    presentation.isEnabled = view?.isReady() ?: false
  }


  /**
   * Update runs on the EDT, where the view's state is queried.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
