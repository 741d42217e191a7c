/*
 * Completing the deferred releases whoever awaits it, which ends the profiling wait; the action
 * changes nothing else.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.jetbrains.rider.settings.RdClientDotnetBundle
import kotlinx.coroutines.CompletableDeferred

/** Stops the backend profiling that waits on [result]. */
class RiderStopProfilingAction(private val result: CompletableDeferred<Unit>) :
  AnAction(RdClientDotnetBundle.message("action.RiderStopProfilingAction.text")), DumbAware {
  /**
   * Update runs on a background thread, and DumbAware keeps the action available while indexes are
   * built.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // Only the first call has an effect, because a CompletableDeferred completes once.
    result.complete(Unit)
  }
}
