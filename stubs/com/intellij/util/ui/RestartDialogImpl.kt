// Stand-in for the host platform's restart prompt: asks whether to restart the IDE now and restarts it when told so.
package com.intellij.util.ui

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.ui.Messages

object RestartDialogImpl {
  @JvmStatic
  fun showRestartRequired() {
    val answer = Messages.showYesNoDialog("The IDE must be restarted for the changes to take effect.", "Restart Required", "Restart", "Postpone", null)
    if (answer == Messages.YES) (ApplicationManager.getApplication() as ApplicationEx).restart(true)
  }
}
