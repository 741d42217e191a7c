/*
 * Lets the user edit the debugger worker's profiling arguments stored in
 * DebuggerWorkerProfilingState through a modal dialog, writing them back only when the dialog is
 * confirmed with OK.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class ProfileDebuggerWorkerAction : AnAction(), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    val oldArgs = DebuggerWorkerProfilingState.currentArgs

    val dialog = ProfileDebuggerWorkerActionDialog(oldArgs, e, e.project)
    dialog.show()
    if (dialog.isOK) {
      // Choosing the combo box's null entry leaves kind null, which clears the stored arguments
      // instead of building a ProfilerArgs.
      DebuggerWorkerProfilingState.currentArgs = dialog.kind?.let {
        ProfilerArgs(it, dialog.additionalArgs, dialog.useGlobalTool)
      }
    }
  }
}
