// Stand-in for the front-end client layer's BackendAction: an action that only exists on the backend, known by its id.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

open class BackendAction(private val givenId: String) : AnAction(givenId) {
  /** The backend's id: the one given, or (given none, as a descriptor registers it) the id it is registered with. */
  val backendActionId: String get() = givenId.ifEmpty { com.intellij.openapi.actionSystem.ActionManager.getInstance().getId(this) ?: "" }

  /** Asks the backend to run the action, under the id it is registered with (its backend id when it is not registered). */
  override fun actionPerformed(e: AnActionEvent) =
    backendActionPerformed(com.intellij.openapi.actionSystem.ActionManager.getInstance().getId(this) ?: backendActionId, e)

  override fun toString() = "BackendAction($backendActionId)"
}
