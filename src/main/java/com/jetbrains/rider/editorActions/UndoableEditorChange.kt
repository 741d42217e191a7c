package com.jetbrains.rider.editorActions

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange

/** The backend's document changes made under one command ([undoCommandName]), with the selection it left. */
internal class UndoableEditorChange(val undoCommandName: String?) {
  val documentChanges = mutableListOf<RdTextChange>()
  var lastSelection: SelectionRange? = null

  fun appendDocumentChange(change: RdTextChange) {
    documentChanges.add(change)
  }
}
