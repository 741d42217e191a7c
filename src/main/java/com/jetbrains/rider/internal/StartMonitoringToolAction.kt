/*
 * Starts dispatcher monitoring on the backend and passes the returned URL string to a callback,
 * which the action uses to open the URL in the browser.
 */
package com.jetbrains.rider.internal

import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseOnce
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.protocolHost

class StartMonitoringToolAction : AnAction("Start R# dispatcher monitoring") {

  override fun actionPerformed(e: AnActionEvent) {
    StartMonitoringToolAction.execute(e.project) {
      BrowserUtil.browse(it)
    }
  }

  companion object {

    fun execute(project: Project?, processor: (String) -> Unit) {
      val rdShellModel = project.protocolHost.protocol.rdShellModel
      // A nested lifetime scopes both the call and the one-shot result subscription, and
      // terminating it once the result arrives ends both.
      val def = Lifetime.eternal.createNested()
      val task = rdShellModel.startMonitoring.start(def.lifetime, Unit)
      task.result.adviseOnce(def.lifetime) { result ->
        def.terminate()
        val url = result.unwrap()
        processor(url)
      }

    }
  }

}
