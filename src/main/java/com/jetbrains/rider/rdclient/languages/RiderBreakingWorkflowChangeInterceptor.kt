package com.jetbrains.rider.rdclient.languages

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

/**
 * Marks the document changes the front end makes itself while it merges the backend's typing result,
 * so that they are told apart from the user's own edits.
 */
object RiderBreakingWorkflowChangeInterceptor {
  private val EXPECTED_CHANGE = Key.create<Boolean>("rider.expected.change")

  fun beforeExpectedChange(editor: Editor) = editor.putUserData(EXPECTED_CHANGE, true)

  fun afterExpectedChange(editor: Editor) = editor.putUserData(EXPECTED_CHANGE, null)

  /** Whether the editor's document is being changed by the merge now. */
  fun isExpectedChange(editor: Editor): Boolean = editor.getUserData(EXPECTED_CHANGE) == true
}
