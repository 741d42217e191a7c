// Stand-in for the host client's customization of an action the backend also knows: its front-end update, where it
// runs, and how it is run on the backend.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rdclient.actions.ActionCallStrategy

abstract class BackendDelegatingActionCustomization : FrontendActionUpdateTrait {
  /** Where the action of [frontendActionId] runs in [dataContext]: by default on the backend. */
  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy = ActionCallStrategy.BackendOnly

  /** Runs the action on the backend of the event's project. */
  open fun executeBackend(e: AnActionEvent, frontendActionId: String) = backendActionPerformed(frontendActionId, e)

  /**
   * Runs the action as its strategy says: [frontendAction] on the front end (first, or alone), the backend otherwise
   * (first, or alone); with a "first" strategy the other side runs only when the update says it may.
   */
  fun perform(e: AnActionEvent, frontendActionId: String, frontendAction: AnAction?) {
    when (getActionCallStrategy(e.dataContext, frontendActionId)) {
      ActionCallStrategy.FrontendOnly -> frontendAction?.actionPerformed(e)
      ActionCallStrategy.FrontendFirst, ActionCallStrategy.FrontendSpeculativeWithBackendCheck -> if (frontendAction != null) frontendAction.actionPerformed(e) else executeBackend(e, frontendActionId)
      ActionCallStrategy.BackendFirst, ActionCallStrategy.BackendOnly ->
        if (frontendUpdate(frontendActionId, e.dataContext, e.presentation, e.place, e.inputEvent)) executeBackend(e, frontendActionId)
        else frontendAction?.actionPerformed(e)
    }
  }
}
