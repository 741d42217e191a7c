/*
 * Decides, for each editor action, whether it runs on the frontend, on the backend, or
 * speculatively on the frontend with its result sent on, and builds the matching request.
 * createRequest first takes a snapshot of the primary caret and document length. It may then hand
 * certain actions in protocol languages straight to the backend. Otherwise it runs the action
 * locally inside recordChanges, which collects every document change into one patch. The patch,
 * the caret snapshot and the editor and file flags read back after the run then pick null or one
 * of three request types. The EXECUTE_ON_FRONTEND and READONLY_FILE_KEY flags are shared state:
 * setFrontendExecution resets them before the action runs, and they are read again afterwards.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.CopiedFromEmptySelectionPasteMode
import com.intellij.openapi.editor.impl.EditorCopyPasteHelperImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.requests.PatchEngine
import com.jetbrains.rd.lang.ProtocolLanguageManager
import com.jetbrains.rdclient.editorActions.cwm.EditorActionCommandInfo
import com.jetbrains.rdclient.editorActions.cwm.FrontendAsyncEditorActionHandler
import com.jetbrains.rdclient.editorActions.cwm.FrontendCallEditorActionRequest
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.patches.FrontendPatchEngineHost
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendSpeculativeRequestRecordingListener
import com.jetbrains.rdclient.requests.createResetUndoHistoryToken
import com.jetbrains.rider.rdclient.languages.assists.EXECUTE_ON_FRONTEND

/**
 * The session supplies the patch engine, the backend-frozen tracker, and the target of every
 * request built here.
 */
class RiderCallEditorActionRequestFactory(private val session: ClientAppSession) : FrontendAsyncEditorActionHandler.CallEditorActionRequestFactory {

    companion object {

        /**
         * Records all document changes made by [function] and returns them as a [RdPatch]
         */
        private fun recordChanges(factory: RiderCallEditorActionRequestFactory, function: () -> Unit): RdPatch? {

            // The cast assumes the frontend host's engine is the PatchEngine that provides
            // accumulating sessions.
            val patchEngine = FrontendPatchEngineHost.getInstance(factory.session).engine as PatchEngine

            val debugInfo = "RiderCallEditorActionRequestFactory::createRequest"
            patchEngine.softAssertThereIsNoActivePatch(
                "recordChanges must no be called under another patch, " +
                        "because it leads to recording and  sending the same patch multiple times")

            // The state is captured before the session opens, so the finally block force-closes
            // only sessions left open by this call, not ones that were already active.
            val hasActivePatch = patchEngine.hasActivePatch

            try {
                // use closes the accumulating session even when the build below throws.
                patchEngine.openAccumulatingSession(false, debugInfo).use { token ->
                    runCatching {
                        token.session.changeScope
                        // The action runs under the speculative recording listener, and any
                        // exception it throws is logged rather than rethrown, so the changes made
                        // before the failure are still returned as a patch.
                        FrontendSpeculativeRequestRecordingListener.withListener(factory.session) {
                            function()
                        }
                    }.getOrLogException(Logger.getInstance(RiderCallEditorActionRequestFactory::class.java))
                    // The returned value is what createRequest checks for null to decide whether
                    // the action produced a change.
                    return token.session.buildPatchAndClear()
                }
            }
            finally {
                if (!hasActivePatch && patchEngine.hasActivePatch) {
                    Logger.getInstance(PatchEngine::class.java)
                        .error("There are unclosed accumulating sessions after recordChanges. Close them forcibly")
                    // Sessions are closed one at a time until none remain, since a leaking action
                    // may have left several nested sessions open.
                    while (patchEngine.hasActivePatch) {
                        patchEngine.closeCurrentSession("Wrong dispose ordering: $debugInfo")
                    }
                }
            }
        }
    }

    // Actions that are left to the backend for protocol languages instead of being executed on the frontend
    val speculativeExecutionNotAllowed = listOf(
        "EditorCodeBlockStart",
        "EditorCodeBlockEnd",
        "EditorCodeBlockStartWithSelection",
        "EditorCodeBlockEndWithSelection",
        "EditorStartNewLineBefore",
        "EditorSelectWord",
        "EditorUnSelectWord",
        "MoveStatementUp",
        "MoveStatementDown",
        "MoveElementLeft",
        "MoveElementRight",
        "EditorIndentSelection",
        "EditorUnindentSelection",
        "CommentByLineComment",
        "CommentByBlockComment"
    )

    override fun createRequest(
        editor: Editor,
        editorId: TextControlId,
        frontendActionId: String,
        caret: Caret?, // has no meaning since we select action only for event.editor.caretModel.primaryCaret
        executeFrontend: () -> Unit,
        dataContext: DataContext,
    ): FrontendAsyncRequest? {
        // These values are compared after the action runs to tell a caret-only move from an edit.
        val primaryCaret = editor.caretModel.primaryCaret
        val oldOffset = primaryCaret.offset
        val oldLogicalPosition = primaryCaret.logicalPosition
        val oldVisualPosition = primaryCaret.visualPosition
        val oldDocLength = editor.document.textLength
        // The token is created before the action changes anything and is passed to whichever
        // patch-carrying request is returned.
        val token = createResetUndoHistoryToken(editor)

        val project = editor.project
        // A frozen backend is passed as the last argument, which forces frontend execution.
        var executeOnFrontend = shouldExecuteOnFrontend(editor, caret, dataContext, frontendActionId, backendIsFrozen)

        if (!executeOnFrontend && project != null && speculativeExecutionNotAllowed.contains(frontendActionId)) {
            // Selecting a word without an existing selection is not restricted
            if (!(frontendActionId == "EditorSelectWord" && !editor.caretModel.primaryCaret.hasSelection())) {

                val language = PsiUtilBase.getLanguageInEditor(editor, project)
                // A missing ProtocolLanguageManager counts as not a protocol language.
                val protocolLanguage = language != null && ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) ?: false
                if (protocolLanguage) {
                    // Leave the action to the backend
                    return PhantomCallEditorActionRequest(
                        actionId = frontendActionId,
                        editorId = editorId,
                        commandInfo = null
                    )
                }
            }
        }

        var request: FrontendAsyncRequest? = null
        // Resetting the flags here means any value read after the run is one this action set, not
        // a leftover from an earlier action.
        editor.setFrontendExecution(executeOnFrontend)

        val (patch, commandInfo) = EditorActionCommandInfo.capture {
            recordChanges(this) {
                executeFrontend()
            }
        }
        if (!executeOnFrontend) {
            // Read-only documents are handled on the frontend
            val file = FileDocumentManager.getInstance().getFile(editor.document)
            val docUnmodifiable = !editor.document.isWritable || (file != null && file.getUserData(READONLY_FILE_KEY) == true)
            // The editor flag was just set to false, so it reads true here only if the recorded
            // action set it during the run.
            executeOnFrontend = docUnmodifiable || (editor.getUserData(EXECUTE_ON_FRONTEND) ?: false)
        }

        if (patch == null) {
            request = if (!executeOnFrontend) {
                PhantomCallEditorActionRequest(
                    actionId = frontendActionId,
                    editorId = editorId,
                    commandInfo = commandInfo
                )
            } else {
                // The action changed nothing and belongs to the frontend, so no request is needed.
                return null
            }
        }
        else {
            // On frontend execution the recorded patch is simply applied; otherwise the caret
            // snapshot decides between replaying the action and applying the patch.
            request = if (executeOnFrontend) {
                FrontendApplyPatchRequest(patch, session, token)
            } else {
                val newCaret = editor.caretModel.primaryCaret
                val newOffset = newCaret.offset
                val caretMoved = oldOffset != newOffset
                val newLogicalPosition = newCaret.logicalPosition
                val newVisualPosition = newCaret.visualPosition
                val newDocLength = editor.document.textLength
                val logicalPositionChanged = oldLogicalPosition != newLogicalPosition
                val docLengthChanged = oldDocLength != newDocLength
                val visualPositionChanged = oldVisualPosition != newVisualPosition

                // A caret position change without an offset or text length change is applied as a plain patch
                if (!(logicalPositionChanged || visualPositionChanged) || docLengthChanged || caretMoved) {
                    FrontendCallEditorActionRequest(
                        localPatch = patch,
                        editorId = editorId,
                        actionId = frontendActionId,
                        session = session,
                        resetUndoHistoryToken = token,
                        commandInfo = commandInfo
                    )
                } else {
                    FrontendApplyPatchRequest(patch, session, token)
                }
            }
        }

        return request
    }

    /**
     * Clearing READONLY_FILE_KEY means the read-only check in createRequest reacts only to a mark
     * set while the current action runs.
     */
    private fun Editor.setFrontendExecution(executeOnFrontend: Boolean) {
        putUserData(EXECUTE_ON_FRONTEND, executeOnFrontend)
        FileDocumentManager.getInstance().getFile(document)?.putUserData(READONLY_FILE_KEY, null)
    }

    /**
     * The checks run in order, and the first one that holds returns true: more than one caret, the
     * editor's frontend flag, a frozen backend (passed as executeOnFrontend), a language the
     * policy forces to the frontend, and then per-action rules. EditorLeft and EditorRight always
     * stay on the frontend. EditorPaste stays there only for a whole-line paste above the caret.
     * Any other action returns false.
     */
    private fun shouldExecuteOnFrontend(
        editor: Editor,
        caret: Caret?,
        dataContext: DataContext,
        actionId: String,
        executeOnFrontend: Boolean,
    ): Boolean {
        if (editor.caretModel.caretCount > 1) return true
        if (editor.getUserData(ActionPlaces.EXECUTE_EDITOR_ACTION_ON_FRONTEND) == true) return true
        if (executeOnFrontend) return true

        val project = editor.project
        val language = project?.let { PsiUtilBase.getLanguageInEditor(editor, it) }
        val forceFrontendExecutionFor = language != null && RiderEditorActionPolicy.forceFrontendExecutionFor(language)

        if (forceFrontendExecutionFor) return true

        return when(actionId) {
            "EditorLeft", "EditorRight" -> {
                true
            }
            "EditorPaste" -> {
                isEntireLinePasteAbove(editor)
            }
            else -> false
        }
    }

    /**
     * An empty clipboard returns false. Content not copied from an empty selection is treated as
     * AT_CARET. Content that was copied that way uses the configured paste mode. The result is
     * true only for ENTIRE_LINE_ABOVE_CARET when the editor has no selection.
     */
    private fun isEntireLinePasteAbove(editor: Editor) : Boolean {
        val transferable = CopyPasteManager.getInstance().contents ?: return false
        val caretState = EditorCopyPasteHelperImpl.CopyPasteOptionsTransferableData.valueFromTransferable(transferable)
        val pasteMode = if (caretState.isCopiedFromEmptySelection) {
            EditorCopyPasteHelperImpl.getCopiedFromEmptySelectionPasteMode()
        } else {
            CopiedFromEmptySelectionPasteMode.AT_CARET
        }
        return pasteMode == CopiedFromEmptySelectionPasteMode.ENTIRE_LINE_ABOVE_CARET
               && !editor.selectionModel.hasSelection()
    }

    /**
     * The tracker is queried on each read, so every request sees the backend's current state.
     */
    private val backendIsFrozen: Boolean
        get() = RiderPatchEngineBackendIsFrozenTracker.getInstance(session).isBackendFrozen()
}
