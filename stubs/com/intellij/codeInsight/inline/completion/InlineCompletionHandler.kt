// Stand-in for the host platform's InlineCompletionHandler: an editor's inline (grey-text) completion; a document change
// drops the shown suggestion unless changes are being ignored.
package com.intellij.codeInsight.inline.completion

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener

class InlineCompletionHandler(val editor: Editor) : DocumentListener {
  /** Set while document changes are not the user's (they keep the suggestion). */
  var isIgnoringDocumentChanges: Boolean = false

  /** The suggestion shown, or null. */
  var suggestion: String? = null

  override fun documentChanged(event: DocumentEvent) {
    if (!isIgnoringDocumentChanges) suggestion = null
  }
}
