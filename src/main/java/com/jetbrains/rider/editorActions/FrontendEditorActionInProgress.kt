package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Thread local storage for the context of the current call to [EditorActionHandler.execute] on the frontend.
 */
class FrontendEditorActionInProgress(
    val handler: EditorActionHandler?,
    val char: Char?,
    val editor: Editor,
    val dataContext: DataContext?,
) {
    companion object {
        /**
         * Each thread starts with null, meaning no frontend editor action is currently executing
         * there.
         */
        var threadLocalCookie: ThreadLocal<FrontendEditorActionInProgress?> =
            ThreadLocal.withInitial { defaultCookie() }

        private fun defaultCookie(): FrontendEditorActionInProgress? {
            return null
        }
    }
}
