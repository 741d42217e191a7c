// Stand-in for the host platform's ResetUndoHistoryToken: a mark of a document's undo history at one moment; the
// history can later be reset back to it (as when a change is undone by the backend instead).
package com.intellij.openapi.command.impl

import com.intellij.openapi.editor.Document

class ResetUndoHistoryToken(val document: Document) {
  /** The document's modification stamp when the mark was made. */
  val stamp: Long = document.modificationStamp

  /** Whether the document is unchanged since the mark. */
  val isValid: Boolean get() = document.modificationStamp == stamp
}
