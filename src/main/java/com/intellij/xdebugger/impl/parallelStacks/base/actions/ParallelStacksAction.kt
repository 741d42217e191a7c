package com.intellij.xdebugger.impl.parallelStacks.base.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.xdebugger.impl.parallelStacks.base.view.ParallelStacksView

/** An action on the parallel-stacks view that the event's data context holds, if any. */
interface ParallelStacksAction {
  fun getParallelStacksView(e: AnActionEvent): ParallelStacksView? = e.getData(ParallelStacksView.DATA_KEY)
}
