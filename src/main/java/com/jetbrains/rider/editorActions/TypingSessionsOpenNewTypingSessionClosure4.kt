/*
 * Before any action runs, closes the typing session's mediator unless the action's id is in either
 * allowed list in TypingSessions; the close reason records the id.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.AnActionListener

class TypingSessionsOpenNewTypingSessionClosure4 internal constructor(private val mediator: TypingSessionMediator) : AnActionListener {

  override fun beforeActionPerformed(action: AnAction, event: AnActionEvent) {
    val actionId = ActionManager.getInstance().getId(action)
    if (actionId in TypingSessions.allowedActions || actionId in TypingSessions.allowedActionsWithActiveLookup) {
      return
    }
    mediator.close("Executing action with id: $actionId")
  }
}
