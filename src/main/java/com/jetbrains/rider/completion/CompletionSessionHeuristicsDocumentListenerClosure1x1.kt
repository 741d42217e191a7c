/*
 * Reacts to edits in the selected text editor by either ending or rescheduling completion through
 * the shared heuristics object. An edit passes the guards only if its document has a synchronizer,
 * it is that editor's document, the current client owns it, and shouldSaveWhenActiveSession
 * returns false; the shape of the edit then picks the action.
 */
package com.jetbrains.rider.completion

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getTextControlId

internal class CompletionSessionHeuristicsDocumentListenerClosure1x1(
    private val project: Project,
    private val heuristics: CompletionSessionHeuristics
) : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        if (event.document.getDocumentSynchronizer(project) == null) return
        val fileEditorManager = FileEditorManager.getInstance(project)
        // If nothing is selected or the selected editor is not a text editor, the event is
        // dropped.
        val editor = (fileEditorManager.selectedEditor as? TextEditor)?.editor ?: return
        if (editor.document != event.document) return
        if (editor.getTextControlId()?.clientId != ClientId.current.value) return
        if (heuristics.shouldSaveWhenActiveSession(editor, event.offset)) return

        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(event.document) ?: return
        // A one-character deletion, such as a backspace, may end the session rather than
        // reschedule it.
        if (event.oldLength == 1 && event.newLength == 0) {
            heuristics.terminateCompletionSessionIfNeeded(editor, event.offset, psiFile.language, event)
        } else if (event.oldLength == 0 && event.newLength == 1) {
            // With newLength equal to 1, the fragment holds exactly one character, so single()
            // returns it for the reschedule check.
            if (heuristics.shouldRescheduleCompletion(editor, psiFile, event.newFragment.single(), event.offset)) {
                heuristics.tryScheduleCompletion(editor, "documentModel changed with param: $event")
            }
        } else {
            // Any other edit shape, such as a paste or a multi-character replacement, schedules
            // completion with no further check.
            heuristics.tryScheduleCompletion(editor, "documentModel changed with param: $event")
        }
    }

    override fun beforeDocumentChange(event: DocumentEvent) {
    }
}
