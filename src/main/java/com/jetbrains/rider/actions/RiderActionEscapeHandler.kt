/*
 * Wraps an editor action handler so that, when the session's interruptible backend action host has
 * an action in progress, invoking the handler interrupts that action instead of running the
 * wrapped one. With no app session, no host, or nothing to interrupt, execution falls through to
 * the wrapped handler.
 */
package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rdclient.client.getFrontendAppSession

class RiderActionEscapeHandler(private val originalHandler: EditorActionHandler) : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        val appSession = getFrontendAppSession(dataContext)
        if (appSession != null) {
            val host: InterruptibleBackendActionHost? = InterruptibleBackendActionHost.getInstance(appSession)
            if (host != null) {
                // Interrupting consumes the invocation: the original handler is skipped entirely.
                if (host.hasInterruptibleAction()) {
                    host.interruptCurrentAction()
                    return
                }
                else {
                    originalHandler.execute(editor, caret, dataContext)
                    return
                }
            }
        }
        originalHandler.execute(editor, caret, dataContext)
    }
    /**
     * Enablement ignores the host, so this handler is enabled exactly where the wrapped handler
     * is.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
        return originalHandler.isEnabled(editor, caret, dataContext)
    }
}
