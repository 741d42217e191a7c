/*
 * Chooses, for each copy or cut, between running the base editor action on the frontend and first
 * telling the backend through a clipboard request. When the patch engine is on, the backend path
 * is turned off and executeCopyOrCut runs everything locally, marking some edits with
 * EXECUTE_ON_FRONTEND. Otherwise doExecute fires ClipboardHandlerRequest and then runs the
 * frontend handler. The companion flag isNestedExecution is shared by the copy and cut handlers,
 * so a call made while one of them runs goes straight to the frontend.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.openapi.util.TextRange
import com.jetbrains.rd.actions.RdDataContextManager
import com.jetbrains.rd.ide.model.ClipboardHandlerRequest
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.actions.base.FrontendEditorActionHandler
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rider.editors.LastFocusedEditorSuppressor
import com.jetbrains.rider.rdclient.languages.assists.EXECUTE_ON_FRONTEND
import com.jetbrains.rider.services.RiderDefaultBackend

@RiderOnly
internal open class CopyOrCutHandler(isCopyAction: Boolean, baseHandler: EditorActionHandler) :
        RiderEditorActionHandler(if (isCopyAction) "EditorCopy" else "EditorCut", baseHandler) {

    companion object {
        /**
         * Set only inside try/finally blocks, so it resets even when the base handler throws.
         */
        private var isNestedExecution: Boolean = false
    }

    override fun backendIsEnabledForCaret(editor: Editor, caret: Caret?, dataContext: DataContext): Boolean {
        // With the patch engine on, this returns false, so doExecute always takes its first branch
        // and the second check there never sees true.
        if (isPatchEngineEnabled()) return false
        return super.backendIsEnabledForCaret(editor, caret, dataContext)
    }

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        if (isPatchEngineEnabled()) {
            executeCopyOrCut(editor, caret, dataContext)
            return
        }

        // A nested call runs locally without firing a second clipboard request.
        if (!backendIsEnabledForCaret(editor, caret, dataContext) || isNestedExecution) {
            logger.debug("Executing frontend editor base handler '$frontendId'")
            executeOnFrontend(editor, caret, dataContext)
            return
        }
        // The request is fired first, and the frontend handler runs straight after, without this
        // method waiting for a reply.
        fireClipboardRequest(dataContext)

        try {
            isNestedExecution = true
            logger.debug("Executing frontend editor base handler '$frontendId'")
            executeOnFrontend(editor, caret, dataContext)
        } finally {
            isNestedExecution = false
        }
    }

    private fun executeCopyOrCut(editor: Editor, caret: Caret?, dataContext: DataContext) {
        if (isNestedExecution) {
            executeOnFrontend(editor, caret, dataContext)
            return
        }

        // A null caret falls back to the current caret, so the selection check still has a caret
        // to inspect.
        val activeCaret = caret ?: editor.caretModel.currentCaret
        // With a selection, copy and cut both run locally, with no frontend-only mark.
        if (activeCaret.hasSelection()) {
            executeOnFrontend(editor, caret, dataContext)
            return
        }
        // A copy with no selection is always marked frontend-only.
        if (frontendId == "EditorCopy") {
            editor.putUserData(EXECUTE_ON_FRONTEND, true)
            executeOnFrontend(editor, caret, dataContext)
            return
        }
        // frontendId comes from the constructor flag, so only "EditorCopy" or "EditorCut" can
        // reach here.
        if (frontendId != "EditorCut") {
            throw IllegalArgumentException("Expected Cut action")
        }
        try {
            isNestedExecution = true
            logger.debug("Executing Cut action'")
            val offset = activeCaret.offset
            val visualPosition = activeCaret.visualPosition
            // Mark the cut as frontend-only when the caret line differs from its surrounding text range
            if (isLineRangeDifferent(editor, offset, visualPosition)) {
                editor.putUserData(EXECUTE_ON_FRONTEND, true)
            }
            executeOnFrontend(editor, caret, dataContext)
        } finally {
            isNestedExecution = false
        }
    }

    /**
     * Compares the caret's logical line, start to end offset, with the range EditorUtil computes
     * around the caret's visual position. TextRange equality checks both offsets, so (10,13) and
     * (10,14) count as different.
     */
    private fun isLineRangeDifferent(editor: Editor, currentCaretOffset: Int, currentCaretVisualPosition: VisualPosition): Boolean {
        val document = editor.document
        val logicalLineNumber = document.getLineNumber(currentCaretOffset)
        val caretLineRange = TextRange(
                document.getLineStartOffset(logicalLineNumber),
                document.getLineEndOffset(logicalLineNumber))
        val range = EditorUtil.calcSurroundingTextRange(editor, currentCaretVisualPosition, currentCaretVisualPosition)
        return caretLineRange != range
    }

    private fun fireClipboardRequest(dataContext: DataContext) {
        val project = dataContext.getData(CommonDataKeys.PROJECT)
        // Without a project there is no backend to ask, so the error is logged and doExecute still
        // runs the frontend handler.
        if (project == null) {
            logger.error("project is null")
            return
        }
        val dataContextModel = RdDataContextManager.createDataContextModel(dataContext)

        val backend = RiderDefaultBackend.getInstance(project)
        // The frontend action id is mapped to the backend's id for the same action.
        val backendActionId = backend.getBackendActionId(frontendId)
        logger.debug("Executing read-only clipboard editor handler '$frontendId'")

        // Release pending frontend changes before firing the request
        val lastFocusedEditorSuppressor = LastFocusedEditorSuppressor.getInstance(project)
        lastFocusedEditorSuppressor.forceReleaseSuppressionForLastFocusedEditor("Release all frontend changes before executing " + frontendId)

        // The backend receives the converted data context along with its own action id.
        backend.actionsModel.copyOrCutHandler.fire(ClipboardHandlerRequest(backendActionId, dataContextModel))
    }
}

/** The copy handler the descriptor registers for EditorCopy. */
internal class CopyHandler(baseHandler: EditorActionHandler) : CopyOrCutHandler(true, baseHandler)

/** The cut handler the descriptor registers for EditorCut. */
internal class CutHandler(baseHandler: EditorActionHandler) : CopyOrCutHandler(false, baseHandler)
