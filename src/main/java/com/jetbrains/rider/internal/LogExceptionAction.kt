/*
 * Asks the backend, through the protocol's shell model, to log an exception when the action runs,
 * and does nothing if the event carries no project. The call runs under the project's lifetime.
 */
package com.jetbrains.rider.internal

import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.rd.platform.internal.DumpAction
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.protocolHost
import com.jetbrains.rider.settings.RdClientDotnetBundle

class LogExceptionAction : DumpAction(RdClientDotnetBundle.message("action.log.exception.on.backend.text")) {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val rdShellModel = project.protocolHost.protocol.rdShellModel
    rdShellModel.logException.start(project.lifetime, Unit)
  }
}
