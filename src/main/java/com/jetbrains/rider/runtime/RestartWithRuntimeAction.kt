/*
 * Shown only on Windows, this action asks the user to confirm and then switches the IDE between
 * running on .NET and on .NET Framework, followed by a restart. The direction is fixed once when
 * the companion loads: it targets .NET when the process is not currently on .NET Core. Both update
 * and actionPerformed check isEnabled, which also requires a user VM options file. On
 * confirmation, execute calls switchRuntimeAndRestart, which logs the switch, writes the VM option
 * and then restarts.
 */
package com.jetbrains.rider.runtime

import com.intellij.diagnostic.VMOptions
import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.SystemInfo
import com.jetbrains.rider.NetCoreUtil
import com.jetbrains.rider.settings.RdClientDotnetBundle

class RestartWithRuntimeAction : AnAction(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    if (!isEnabled) return
    execute()
  }
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = isEnabled
    e.presentation.text = tooltip
    e.presentation.isVisible = SystemInfo.isWindows
  }

  /**
   * The lazy stores whatever getUserOptionsFile returns, including null, so a missing file keeps
   * the action disabled for the rest of the process.
   */
  val isEnabled: Boolean
    get() = SystemInfo.isWindows && file.value != null

  companion object {

    /**
     * This is computed once per process, and a switch only takes effect after a restart, so it
     * stays correct for the whole session.
     */
    private val switchToCore = !NetCoreUtil.runOnNetCore()

    @NlsSafe
    private val tooltip = if (switchToCore) {
      RdClientDotnetBundle.message("action.switch.ide.runtime.to.net.core.text")
    }
    else if (SystemInfo.isWindows) {
      RdClientDotnetBundle.message("action.switch.ide.runtime.to.net.framework.text")
    }
    else {
      RdClientDotnetBundle.message("action.switch.ide.runtime.text")
    }

    private val file = lazy { VMOptions.getUserOptionsFile() }

    private fun switchRuntimeAndRestart() {
      // The event is logged before the option is written and the restart begins, and "from" is
      // always the opposite of "to".
      SWITCHED.log(if (switchToCore) "framework" else "core", if (switchToCore) "core" else "framework")
      NetCoreUtil.setVmOption(switchToCore)
      (ApplicationManager.getApplication() as ApplicationEx).restart(true)
    }

    fun execute() {
      val dialogTitle = RdClientDotnetBundle.message("dialog.title.restart.required")
      // This throws when already on .NET outside Windows; actionPerformed cannot reach it there
      // because isEnabled requires Windows.
      val runtimeName = if (switchToCore) ".NET" else if (SystemInfo.isWindows) ".NET Framework" else throw IllegalStateException()

      // Index 0 is the Switch and restart button; Cancel or any other result leaves everything
      // unchanged.
      if (Messages.showYesNoDialog(
          RdClientDotnetBundle.message("dialog.message.you.need.to.restart.ide.to.switch.its.runtime.to", runtimeName),
          dialogTitle,
          RdClientDotnetBundle.message("button.switch.restart"),
          RdClientDotnetBundle.message("button.cancel"),
          Messages.getQuestionIcon()) == 0) {
        switchRuntimeAndRestart()
      }
    }

    /**
     * Version 1 of the group, whose two fields accept only the values "framework" and "core".
     */
    val GROUP = EventLogGroup("rider.runtime.switch", 1)

    val SWITCHED = GROUP.registerEvent(
      "switched",
      EventFields.String("from", listOf("framework", "core")),
      EventFields.String("to", listOf("framework", "core")))
  }
}
