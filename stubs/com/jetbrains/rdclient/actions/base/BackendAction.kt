// Stand-in for the front-end client layer's BackendAction: an action that only exists on the backend, known by its id.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

open class BackendAction(val backendActionId: String) : AnAction(backendActionId) {
  /** Asks the backend to run the action, under the id it is registered with (its backend id when it is not registered). */
  override fun actionPerformed(e: AnActionEvent) =
    backendActionPerformed(com.intellij.openapi.actionSystem.ActionManager.getInstance().getId(this) ?: backendActionId, e)

  override fun toString() = "BackendAction($backendActionId)"
}
