// Stand-in for the host client's overrider of IDE actions by backend ones: puts an action that delegates to the backend
// in the place of an IDE action.
package com.jetbrains.rdclient.actions

import com.intellij.openapi.actionSystem.ActionRuntimeRegistrar
import com.intellij.openapi.application.ApplicationManager
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction

abstract class ActionsOverrider {
  /** Registers [newAction] under [delegatedActionId], in the place of the action registered there. */
  open fun replacePresentation(delegatedActionId: String, newAction: BackendDelegatingAction, actionRegistrar: ActionRuntimeRegistrar) {
    replaceActionCopyPresentation(delegatedActionId, newAction, actionRegistrar, false)
  }

  companion object {
    @JvmStatic
    fun getInstance(): ActionsOverrider = ApplicationManager.getApplication().getService(ActionsOverrider::class.java)
  }
}

/**
 * Registers [newAction] under [actionId] in the place of the action registered there; with [copyPresentation] it takes
 * that action's text, description and icon first.
 */
fun replaceActionCopyPresentation(actionId: String, newAction: BackendDelegatingAction, registrar: ActionRuntimeRegistrar, copyPresentation: Boolean) {
  val old = registrar.getActionOrStub(actionId)
  if (old != null) {
    if (copyPresentation) {
      newAction.templatePresentation.text = old.templatePresentation.text
      newAction.templatePresentation.description = old.templatePresentation.description
      newAction.templatePresentation.icon = old.templatePresentation.icon
    }
    registrar.unregisterAction(actionId)
  }
  registrar.registerAction(actionId, newAction)
}
