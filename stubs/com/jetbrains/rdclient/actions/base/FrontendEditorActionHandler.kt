// Stand-in for the host client's handler of editor actions the backend also knows: the backend runs the action when it
// takes the caret, else the wrapped front-end handler does.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

open class FrontendEditorActionHandler(val frontendId: String, val baseHandler: EditorActionHandler) : EditorActionHandler() {
  /** Whether the backend may run the action at [caret] of [editor]: by default, when the editor is a project's. */
  open fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean = editor.project != null && !editor.isDisposed

  override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
    if (backendIsEnabledForCaret(editor, caret, dataContext)) {
      logger.debug("Executing '$frontendId' on the backend")
      backendActionPerformed(frontendId, AnActionEvent.createFromDataContext("EditorAction", null, dataContext))
    }
    else executeOnFrontend(editor, caret, dataContext)
  }

  /** Runs the wrapped front-end handler. */
  fun executeOnFrontend(editor: Editor, caret: Caret?, dataContext: DataContext) = baseHandler.execute(editor, caret, dataContext)

  override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean =
    baseHandler.isEnabled(editor, caret, dataContext)

  companion object {
    val logger: Logger = Logger.getInstance(FrontendEditorActionHandler::class.java)
  }
}
