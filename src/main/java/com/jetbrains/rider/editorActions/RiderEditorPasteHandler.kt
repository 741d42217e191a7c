/*
 * Handles paste by choosing between the IntelliJ paste handler and a backend or typing-session
 * paste. shouldUseIdeaPaste checks, in order, for cases that must stay with the IntelliJ handler.
 * Otherwise execute fetches the content to paste and checks that the editor may be modified. It
 * then puts the content into a snapshot data context and either passes it to a typing session or
 * sends EditorPaste to the backend.
 */
package com.jetbrains.rider.editorActions

import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorTextInsertHandler
import com.intellij.openapi.editor.actions.PasteAction
import com.intellij.util.Producer
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.actions.ActionCallPolicy
import com.jetbrains.rdclient.actions.base.backendActionPerformed
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.util.idea.isRealDocument
import java.awt.datatransfer.Transferable
import java.awt.dnd.DropTargetEvent

class RiderEditorPasteHandler(val baseHandler: EditorActionHandler) : EditorActionHandler(), EditorTextInsertHandler {
    companion object {
        private val logger = Logger.getInstance(RiderEditorPasteHandler::class.java)

        private fun provideTransferable(transferable: Transferable, sink: DataSink) {
            sink.set(PasteAction.TRANSFERABLE_PROVIDER, Producer<Transferable> {
                transferable
            })
        }

        /**
         * The cast assumes the wrapped handler also implements EditorTextInsertHandler.
         */
        private fun executeBaseHandler(handler: RiderEditorPasteHandler, editor: Editor, context: DataContext, producer: Producer<out Transferable>?) {
            logger.info("Executing IDEA EditorPaste handler")
            (handler.baseHandler as EditorTextInsertHandler).execute(editor, context, producer)
        }
    }

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        // A null producer makes the paste take its content from the clipboard.
        execute(editor, dataContext, null)
    }

    override fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
        if (shouldUseIdeaPaste(editor, dataContext)) {
            logger.info("Executing IDEA EditorPaste handler")
            (baseHandler as EditorTextInsertHandler).execute(editor, dataContext, producer)
        } else {
            // Get the transferable from either the provider or the clipboard.
            // If neither of them exists, just exit
            val transferable = EditorModificationUtil.getContentsToPasteToEditor(producer) ?: return

            // Both checks run before anything is sent, so a read-only or write-refused editor
            // aborts the paste silently.
            if (!EditorModificationUtil.checkModificationAllowed(editor)) return
            if (!EditorModificationUtil.requestWriting(editor)) return

            // Provide the transferable through the data context
            val paste = CustomizedDataContext.withSnapshot(dataContext) { sink -> provideTransferable(transferable, sink) }
            val project = editor.project
            if (project != null && TypingSessions.isEnabled(project)) {
                // The block runs the IntelliJ handler with the original context and producer, not
                // the snapshot context.
                TypingSessions.getInstance(project).executeTypedAction("EditorPaste", editor, paste) {
                    executeBaseHandler(this, editor, dataContext, producer)
                }
            } else {
                logger.info("Executing ReSharper EditorPaste handler")
                // The event is built from the snapshot context, so the backend action receives the
                // provided transferable.
                val event = AnActionEvent.createFromDataContext("unknown", null, paste)
                backendActionPerformed("EditorPaste", event)
            }
        }
    }

    /**
     * Any of these conditions keeps the paste with the IntelliJ handler: no data context, the
     * patch engine on, no project, a solution not ready for typing, a call policy that involves
     * the frontend, a drag-and-drop drop, several edit points, or a document that is not real.
     */
    private fun shouldUseIdeaPaste(editor: Editor, dataContext: DataContext?): Boolean {
        if (dataContext == null) {
            return true
        }

        if (isPatchEngineEnabled()) {
            return true
        }

        val project = editor.project ?: return true

        // If the backend, solution or readiness property is missing, this check is skipped; only a
        // property whose value is not true forces the IntelliJ paste.
        IdeBackend.tryGetInstance(project)?.solution?.solutionLifecycle?.isReadyForTyping?.let {
            if (!it.hasTrueValue) return true
        }

        if (ActionCallPolicy.getInstance().getActionCallStrategy(dataContext, "TextControl.Paste").isFrontendInvolved) {
            return true
        }

        // A paste triggered by a drop event is kept on the frontend.
        if (IdeEventQueue.getInstance().trueCurrentEvent is DropTargetEvent) {
            return true
        }

        if (editor.hasMultipleEditPoints()) {
            return true
        }

        return !editor.isRealDocument()
    }
}
