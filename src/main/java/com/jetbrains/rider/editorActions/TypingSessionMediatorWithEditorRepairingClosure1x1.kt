package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.Computable

// Puts the text the editor had before a failed commit back into its document; does nothing on a disposed editor.
internal class TypingSessionMediatorWithEditorRepairingClosure1x1(
  private val mediator: TypingSessionMediator,
  private val initialText: CharSequence
) : Computable<Unit> {
  override fun compute() {
    if (mediator.editor.isDisposed) return
    mediator.editor.document.setText(initialText)
  }
}
