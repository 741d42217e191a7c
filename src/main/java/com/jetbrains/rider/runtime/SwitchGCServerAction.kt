/*
 * This action toggles server GC for the backend and restarts the IDE once the user confirms. The
 * target state is the opposite of the current setting, computed once when the companion loads, and
 * the dialog text and tooltip both follow from it. The action is visible and enabled only when
 * running on .NET Core.
 */
package com.jetbrains.rider.runtime

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsSafe
import com.jetbrains.rider.NetCoreUtil
import com.jetbrains.rider.settings.RdClientDotnetBundle

class SwitchGCServerAction : AnAction(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {

    val dialogTitle = RdClientDotnetBundle.message("dialog.title.restart.required")

    // Yes (index 0) writes the new setting and then restarts; any other answer changes nothing.
    if (Messages.showYesNoDialog(
        if (newServerGcState) RdClientDotnetBundle.message("dialog.message.you.need.to.restart.ide.to.enable.server.gc.on.backend") else RdClientDotnetBundle.message("dialog.message.you.need.to.restart.ide.to.disable.server.gc.on.backend"),
        dialogTitle,
        RdClientDotnetBundle.message("button.switch.restart"),
        RdClientDotnetBundle.message("button.cancel"),
        Messages.getQuestionIcon()) == 0) {
      setServerGcAndRestart()
    }
  }

  override fun update(e: AnActionEvent) {
    // This is the only .NET Core gate, because actionPerformed itself does not check the runtime.
    e.presentation.setEnabledAndVisible(NetCoreUtil.runOnNetCore())
    e.presentation.text = tooltip
  }

  companion object {
    private fun setServerGcAndRestart() {
      // The setting has to be saved before the restart so the new process picks it up.
      NetCoreUtil.setUseServerGc(newServerGcState)
      (ApplicationManager.getApplication() as ApplicationEx).restart(true)
    }

    /**
     * For example, if useServerGC is false, this is true and the enable texts are used; it is read
     * only once per process.
     */
    private val newServerGcState = !NetCoreUtil.useServerGC

    @NlsSafe
    private val tooltip = if (newServerGcState) RdClientDotnetBundle.message("action.enable.server.gc.on.backend.text") else RdClientDotnetBundle.message(
      "action.disable.server.gc.on.backend.text")
  }
}
