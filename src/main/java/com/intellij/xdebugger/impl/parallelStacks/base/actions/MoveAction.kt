/*
 * Action that pans the parallel stacks view by the fixed offset given at construction; it stays
 * invisible and is enabled only when the event yields a view that is ready.
 */
package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

internal class MoveAction(private val deltaX: Int, private val deltaY: Int) : DumbAwareAction(), ParallelStacksAction {
  override fun actionPerformed(e: AnActionEvent) {
    getParallelStacksView(e)?.moveTo(deltaX, deltaY)
  }

  override fun update(e: AnActionEvent) {
    // Hidden on every update while still enabled when ready, so it can run without a visible menu
    // or toolbar entry.
    e.presentation.isVisible = false
    val view = getParallelStacksView(e)
    e.presentation.isEnabled = view?.isReady() ?: false
  }


  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT
}
