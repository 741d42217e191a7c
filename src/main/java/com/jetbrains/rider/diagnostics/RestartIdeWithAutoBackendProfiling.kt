/*
 * Lets the user choose a backend profiling snapshot kind and sets it up for the next start. The
 * dialog supplies the kind, and choosing its disabled entry clears the profiling properties and
 * stops there. If there is no user VM options file, or the local-backend check holds, the action
 * only posts a notification listing the -D options to add by hand. Otherwise it writes the
 * property into the VM options and restarts the application.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.diagnostic.VMOptions
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.project.DumbAware
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rider.diagnostics.dotnetSelfProfiling.DotTraceGlobalTool
import com.jetbrains.rider.protocol.InternalAutoBackendProfilingInfo
import com.jetbrains.rider.settings.RdClientDotnetBundle

class RestartIdeWithAutoBackendProfiling : AnAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun actionPerformed(e: AnActionEvent) {
    val isLocalBackend = isDevBuild()

    val dialog = RestartIdeWithAutoBackendProfilingDialog(e.project)
    // Cancelling the dialog leaves every setting unchanged.
    if (!dialog.showAndGet()) return
    // A null kind is the dialog's disabled entry, so any earlier profiling request is cleared
    // instead of set.
    val profiling = dialog.kind ?: run {
      clearProfilingProperties()
      return
    }

    // Without a user options file there is nowhere to write the property, so the user gets the
    // text to add instead.
    if (VMOptions.getUserOptionsFile() == null || isLocalBackend) {
      val vmOptionLine = "-D" + InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_RUN_WITH_SNAPSHOT + "=" + profiling.name
      val message = if (isLocalBackend) {
        // The launch runs on the eternal lifetime, so the notification below is built and shown
        // without waiting for the global tool install to finish.
        Lifetime.Eternal.launch {
          val project = e.project
          if (project != null) {
            // With a project, the install work runs under a background progress indicator titled
            // for the install; without one, the install is called directly.
            withBackgroundProgress(project, RdClientDotnetBundle.message("dialog.self.profiling.executable.global.tool.install.modal.title"),
                                   RestartIdeWithAutoBackendProfilingActionPerformedNotificationContentClosure1x1())
          }
          else {
            DotTraceGlobalTool.install()
          }
        }

        // The local-backend message adds a second option that sets the global-profiler property to
        // true.
        RdClientDotnetBundle.message("dialog.self.profiling.auto.attach.options2",
                                     vmOptionLine,
                                     "-D" + InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_PROFILER_USE_GLOBAL + "=true")
      }
      else {
        RdClientDotnetBundle.message("dialog.self.profiling.auto.attach.options", vmOptionLine)
      }
      DotnetSelfProfilingCommon.notificationGroup
        .createNotification(RdClientDotnetBundle.message("dialog.self.profiling.auto.attach.title"), message, NotificationType.INFORMATION)
        .notify(e.project)
    }
    else {
      // The property is written before the restart so that the new process starts with it.
      VMOptions.setProperty(InternalAutoBackendProfilingInfo.RIDER_BACKEND_JET_RUN_WITH_SNAPSHOT, profiling.name)
      (ApplicationManager.getApplication() as ApplicationEx).restart(true)
    }
  }
}
