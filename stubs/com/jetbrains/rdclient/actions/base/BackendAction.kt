// Stand-in for the front-end client layer's BackendAction: an action that only exists on the backend, known by its id.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger

open class BackendAction(val backendActionId: String) : AnAction(backendActionId) {
  override fun actionPerformed(e: AnActionEvent) {
    // running it needs the backend's action model, which this host has not joined here
    Logger.getInstance(BackendAction::class.java).warn("Backend action $backendActionId is not run: no backend action executor")
  }

  override fun toString() = "BackendAction($backendActionId)"
}
