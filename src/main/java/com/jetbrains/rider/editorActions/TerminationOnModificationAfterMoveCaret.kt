package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.IdeActions

/**
 * A rule of typing sessions: once the caret was moved inside a session (caret left or right), the next
 * modification (a typed character or another action) ends the session first.
 */
class TerminationOnModificationAfterMoveCaret {
  private var caretMoved = false

  fun shouldTerminateBeforeAction(actionId: String): Boolean {
    if (actionId == IdeActions.ACTION_EDITOR_MOVE_CARET_LEFT || actionId == IdeActions.ACTION_EDITOR_MOVE_CARET_RIGHT) {
      caretMoved = true
      return false
    }
    return caretMoved
  }

  fun shouldTerminateBeforeType(c: Char): Boolean = caretMoved

  fun clearState() {
    caretMoved = false
  }
}
