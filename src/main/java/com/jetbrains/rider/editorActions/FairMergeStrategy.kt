/*
 * Records the changes made during one typing session and later makes the frontend document match
 * the backend. Listeners registered in init run for as long as the lifetime lives. They store
 * local edits in order, and they group remote document changes and selections by the backend's
 * current command name. merge must be called while that lifetime is alive. It rewinds the local
 * edits to the selection captured at construction. It then replays each remote group, the first
 * one without an undo entry and each later one as its own named command.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.application.runWriteAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorModificationUtil
import com.intellij.openapi.editor.impl.EditorImpl
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.rdCommandProcessor
import com.jetbrains.rd.rdtext.ITypingSession
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.reverse
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.assertAlive
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.document.DocumentChangeModelConversion
import com.jetbrains.rider.editors.applyTo
import com.jetbrains.rider.editors.createSelectionRange
import com.jetbrains.rider.rdclient.languages.RiderBreakingWorkflowChangeInterceptor

/** Decorator responsible for merging backend and frontend document typings */
internal class FairMergeStrategy(
    private val lifetime: Lifetime,
    private val editor: Editor,
    private val session: ClientAppSession,
    documentTypingSession: ITypingSession<RdTextChange>,
    editorTypingSession: ITypingSession<SelectionRange>
) {

    /**
     * Groups are kept in arrival order; each holds its document changes and the last remote
     * selection.
     */
    private val remoteChanges = mutableListOf<UndoableEditorChange>()
    /**
     * Kept in the order they were applied, so undoLocalChanges can reverse them newest first.
     */
    private val localChanges = mutableListOf<RdTextChange>()
    private val localInitialSelection: SelectionRange

    init {
        // Captured before the listeners are attached, so it is the selection from before any
        // recorded local change.
        localInitialSelection = editor.caretModel.createSelectionRange()

        with(documentTypingSession) {
            onRemoteChange.advise(lifetime, ::appendRemoteChange)
            onLocalChange.advise(lifetime, ::recordLocalChange)
        }

        // A remote selection joins the same group as the current command's document changes, or
        // opens a group with no document changes.
        editorTypingSession.onRemoteChange.advise(lifetime, ::recordRemoteSelection)
    }

    private fun appendRemoteChange(it: RdTextChange) {
        getOrCreateRemoteChange().appendDocumentChange(it)
    }

    private fun recordLocalChange(it: RdTextChange) {
        localChanges.add(it)
    }

    private fun recordRemoteSelection(it: SelectionRange) {
        getOrCreateRemoteChange().lastSelection = it
    }

    /** Merges the remote changes into the frontend document */
    fun merge() {
        lifetime.assertAlive()
        // Tells the interceptor that the following document edits are expected; endExpectedChange
        // runs once after each replayed group.
        beginExpectedChange()

        if (remoteChanges.isEmpty()) {
            // No remote changes: just rewind the local ones
            CommandProcessor.getInstance().runUndoTransparentAction(::undoLocalChangesTransparently)
            return
        }

        val project = editor.project
        // Captured by every runnable; the first runnable to run sets it to false, so the local
        // rewind happens only once.
        @Suppress("LocalVariableName") var FIRST_TIME = true

        for (remoteChange in remoteChanges) {

            val runnable = Runnable {
                try {
                    // Caret-position keeping is turned off while the edits are applied, and the
                    // group's selection is applied afterwards.
                    editor.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)
                    val document = editor.document

                    // Rewind all local changes before applying the first remote change
                    if (FIRST_TIME) {
                        FIRST_TIME = false
                        undoLocalChanges()
                    }

                    // The group's changes are applied in arrival order.
                    remoteChange.documentChanges.forEach { DocumentChangeModelConversion.applyModelChange(it, document, false) }
                } finally {
                    editor.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, null)
                }

                val lastSelection = remoteChange.lastSelection
                if (lastSelection != null) {
                    lastSelection.applyTo(editor)
                }

                EditorModificationUtil.scrollToCaret(editor)

                // Let the interceptor know we're done modifying the doc
                endExpectedChange()
            }

            runWriteAction {
                // Checked before the runnable runs. With groups A, B and C, only A runs without an
                // undo entry, together with the rewind; B and C become commands named by their
                // undoCommandName.
                if (FIRST_TIME) {
                    // The first change goes into a transparent undoable block, along with the rewound local changes
                    CommandProcessor.getInstance().runUndoTransparentAction(runnable)
                } else {
                    // Each further remote change is a separate undo stack entry
                    CommandProcessor.getInstance().executeCommand(project, runnable, remoteChange.undoCommandName, null)
                }
            }
        }
    }

    private fun beginExpectedChange() = RiderBreakingWorkflowChangeInterceptor.beforeExpectedChange(editor)
    private fun endExpectedChange() = RiderBreakingWorkflowChangeInterceptor.afterExpectedChange(editor)

    private fun undoLocalChanges() {
        // Reverse the local changes in reverse order, then restore the initial selection
        val document = editor.document
        for (localChange in localChanges.asReversed()) {
            // Newest first: after inserting "a" at 5 and then "b" at 6, "b" is removed at 6 before
            // "a" at 5.
            DocumentChangeModelConversion.applyModelChange(localChange.reverse(), document, false)
        }

        localInitialSelection.applyTo(editor)
    }

    private fun undoLocalChangesTransparently() {
        // Document edits need a write action; the caller wraps this in an undo-transparent action,
        // so no undo entry is added.
        runWriteAction { undoLocalChangesWithCaretDisabled() }
    }

    private fun undoLocalChangesWithCaretDisabled() {
        editor.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, true)
        try {
            undoLocalChanges()
        } finally {
            editor.putUserData(EditorImpl.DISABLE_CARET_POSITION_KEEPING, null)
        }
    }

    private fun getOrCreateRemoteChange(): UndoableEditorChange {
        lifetime.assertAlive()
        // This is null when the backend runs no command, and null equals null, so changes made
        // outside commands share a group.
        val undoCommandName = session.protocol.documentsOperationModel.rdCommandProcessor.currentCommand.value?.name
        val lastRemoteChange = remoteChanges.lastOrNull()
        // Only the last group is compared, so the command names A, A, B, A give three groups.
        if (lastRemoteChange != null && lastRemoteChange.undoCommandName == undoCommandName) {
            return lastRemoteChange
        }
        return UndoableEditorChange(undoCommandName).also {
            remoteChanges.add(it)
        }
    }
}
