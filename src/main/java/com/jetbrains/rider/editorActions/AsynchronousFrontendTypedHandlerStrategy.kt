/*
 * Sends each typed character to the project's typing sessions and supplies optimisticTypeHandler
 * as the local edit for them to run. That callback gives the edit the typing command name, then
 * replaces any selection with the typed character at the caret.
 */
package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.CodeInsightBundle
import com.intellij.codeInsight.editorActions.TypedHandlerDelegate
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.services.IdeBackend

/**
 * A typing strategy that optimistically inserts the typed character immediately and leaves the rest of the work
 * to the typing session.
 */
@RiderOnly
@Suppress("UnstableApiUsage")
object AsynchronousFrontendTypedHandlerStrategy : FrontendTypedHandlerStrategy {

    override fun typeChar(
        c: Char,
        typedHandler: FrontendTypedHandler,
        editor: Editor,
        backend: IdeBackend
    ): TypedHandlerDelegate.Result {
        val project = backend.project
        // The typing sessions come from the backend's own project, so each project keeps a
        // separate instance.
        return TypingSessions.getInstance(project).type(c, typedHandler, editor, backend, this::optimisticTypeHandler)
    }

    private fun optimisticTypeHandler(ch: Char, e: Editor) {
        CommandProcessor.getInstance().currentCommandName = CodeInsightBundle.message("command.name.typing")
        EditorModificationUtil.deleteSelectedText(e)
        // Both flags are true, so overwrite mode is honoured and the caret moves past the new
        // text; typing "x" at "ab|c" gives "abx|c".
        EditorModificationUtil.insertStringAtCaret(e, ch.toString(), true, true)
    }
}
