/*
 * For every editor of the frontend text control host, records two patch-engine change sessions.
 * The first moves the caret one step forward and back. The second swaps the first two characters
 * for other text and puts them back, inside a command and a write action. Caret and text end where
 * they began, and only the recorded changes differ.
 */
package com.jetbrains.rider.requests

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.platform.util.application
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rider.ea.DotNetReporterBundle
import kotlin.math.min

/**
 * Moves carets and rewrites document text inside change-recording sessions of the patch engine
 * to break caret and document synchronization.
 */
class BreakPatchEngineAction : AnAction(DotNetReporterBundle.message("action.break.patch.engine.text")), DumbAware {
    override fun actionPerformed(e: AnActionEvent) {
        // Without a project there is no frontend session, so the action does nothing.
        val ideProject = e.project ?: return
        val clientProjectSession = ideProject.getFrontendProjectSession()
        val patchEngine = FrontendPatchEngineHost.getInstance(clientProjectSession.appSession)
        val hosts = FrontendTextControlHost.getInstance(clientProjectSession.appSession).editors

        for (h in hosts) {
            val realTextControl = h
            patchEngine.engine.recordChanges("BreakCaretSync") {
                val caretOffset = realTextControl.caretModel.offset
                val maxOffset = realTextControl.document.textLength
                // min clamps at the document end. With the caret at 10 in a 10-character document,
                // both moves target offset 10, so nothing moves.
                realTextControl.caretModel.moveToOffset(min(caretOffset + 1, maxOffset))
                realTextControl.caretModel.moveToOffset(caretOffset)
            }
            val realTextControlEditor = h
            val document = realTextControlEditor.document
            patchEngine.engine.recordChanges("BreakDocumentSync") {
                // Captures up to two leading characters: one for a one-character document, none
                // for an empty one.
                val text = document.getText(TextRange(0, min(2, document.textLength)))
                // The edit runs as a command, which in turn runs the write action that modifying a
                // document needs.
                CommandProcessor.getInstance()
                    .executeCommand(ideProject, { runBreakInWriteAction(document, text) }, "BreakSynchronizationCommand", null)
            }
        }
    }

    private fun runBreakInWriteAction(document: Document, text: String) {
        application.runWriteAction {
            breakDocumentText(document, text)
        }
    }

    private fun breakDocumentText(document: Document, text: String) {
        // Documents shorter than two characters are left as they are, and the captured text goes
        // unused.
        if (document.textLength >= 2) {
            document.replaceString(0, 2, "bla")
            // After the first replace the length is at least 3, so this covers exactly "bla".
            // Example: "abcd" becomes "blacd", then "abcd" again.
            document.replaceString(0, min(3, document.textLength), text)
        }
    }
}
