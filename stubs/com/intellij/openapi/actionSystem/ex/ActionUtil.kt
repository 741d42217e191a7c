// Stand-in for the host platform's ActionUtil: performs an action in an event, after updating it, when it is enabled.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

object ActionUtil {
  /** Updates the action's presentation in the event. */
  @JvmStatic
  fun updateAction(action: AnAction, event: AnActionEvent) {
    action.update(event)
  }

  @JvmStatic
  fun performAction(action: AnAction, event: AnActionEvent) {
    action.update(event)
    if (event.presentation.isEnabled) action.actionPerformed(event)
  }
}
