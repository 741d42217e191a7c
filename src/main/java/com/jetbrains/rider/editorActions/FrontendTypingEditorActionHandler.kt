/*
 * Decides, per caret, whether the backend takes the Enter, Tab, Backspace or Delete action and how
 * it runs. backendIsEnabledForCaret gathers the conditions. doExecute marks the action as in
 * progress in a thread-local for its whole run. It then either passes the action to the inherited
 * doExecute, queues it in a typing session with a block that runs the frontend handler, or waits
 * for the running session to end before executing synchronously. Subclasses only fix the
 * frontendId.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.jetbrains.rd.ide.model.AbstractSandboxInfo
import com.jetbrains.rd.platform.util.project
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.actions.base.FrontendEditorActionHandler
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rdclient.util.idea.hasMultipleEditPoints
import com.jetbrains.rider.document.sandBoxInfo
import com.jetbrains.rider.services.RiderDefaultBackend
import kotlin.text.isWhitespace

@RiderOnly
abstract class FrontendTypingEditorActionHandler(frontendId: String, baseHandler: EditorActionHandler) :
    RiderEditorActionHandler(frontendId, baseHandler) {

    override fun backendIsEnabledForCaret(
        editor: Editor,
        caret: Caret?,
        dataContext: DataContext
    ): Boolean {
        // Each early false turns the backend off for this caret: no project, the policy override,
        // a backend of another type, a skip condition, or no typed handler at the caret's offset
        // (the primary caret's when caret is null).
        val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return false
        if (CustomTypingSessionPolicy.forceDisable(project)) return false

        val backend = IdeBackend.tryGetInstance(project) as? RiderDefaultBackend ?: return false
        if (shouldSkip(backend, editor)) return false

        backend.getTypedHandler(editor, (caret?.offset ?: editor.caretModel.offset))
            ?: return false

        return super.backendIsEnabledForCaret(editor, caret, dataContext)
    }

    /**
     * The backend is skipped until the solution is ready for typing, when the editor has multiple
     * edit points, or when a sandbox document disables typing actions; subclasses may override
     * this.
     */
    protected open fun shouldSkip(backend: IdeBackend, editor: Editor): Boolean {
        if (!backend.solution.solutionLifecycle.isReadyForTyping.hasTrueValue) return true
        if (editor.hasMultipleEditPoints()) return true

        val document = editor.document
        val sandBoxInfo = document.sandBoxInfo

        if (sandBoxInfo != null && shouldSkipSandboxAction(sandBoxInfo)) return true

        return false
    }

    protected open fun shouldSkipSandboxAction(sandboxInfo: AbstractSandboxInfo): Boolean =
        sandboxInfo.disableTypingActions

    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        // The cookie is set before any check and cleared in finally, so it is null again after
        // every exit, including the early returns and exceptions.
        FrontendEditorActionInProgress.threadLocalCookie.set(
            FrontendEditorActionInProgress(
                handler = this,
                char = null,
                editor = editor,
                dataContext = dataContext
            )
        )
        try {
            // Without the backend for this caret, or without typing sessions enabled for the
            // project, the action goes to the inherited doExecute unchanged.
            if (!backendIsEnabledForCaret(editor, caret, dataContext)
                || dataContext.project?.let { project -> TypingSessions.isEnabled(project) } != true
            ) {
                return super.doExecute(editor, caret, dataContext)
            }

            val project = dataContext.project
            if (project != null) {

                val backend = IdeBackend.getInstance(project)
                val typingSessions = TypingSessions.getInstance(project)

                // An asynchronous action is handed to the typing session together with a block
                // running the frontend base handler, and the inherited doExecute is not called.
                if (!isSynchronous(backend, editor, caret)) {
                    typingSessions
                        .executeTypedAction(
                            frontendId,
                            editor,
                            dataContext
                        ) { executeFrontendBaseHandler(this, editor, caret, dataContext) }
                    return
                }

                // A synchronous action first waits for the current typing session to end before it
                // runs through the inherited doExecute.
                typingSessions.waitForSessionTermination(
                    "sync typed action '${frontendId}'",
                )
            }

            super.doExecute(editor, caret, dataContext)
        } finally {
            FrontendEditorActionInProgress.threadLocalCookie.set(null)
        }
    }

    /**
     * Expects a RiderDefaultBackend with a typed handler at the caret offset, as
     * backendIsEnabledForCaret checked; otherwise the cast fails or error throws
     * IllegalStateException. The handler answers per frontendId, for example "EditorEnter".
     */
    protected open fun isSynchronous(
        backend: IdeBackend,
        editor: Editor,
        caret: Caret?
    ): Boolean {
        backend as RiderDefaultBackend

        val typedHandler = (backend as RiderDefaultBackend).getTypedHandler(editor, (caret?.offset ?: editor.caretModel.offset) )
            ?: error("typedHandler")
        return typedHandler.isBackendTypedActionSync(frontendId, backend.project)
    }

    /**
     * True for letters, digits, whitespace and '.', so 'a', ' ' and '.' pass while ';' does not.
     */
    protected open fun isSimpleChar(c: Char) = c.isLetterOrDigit() || c.isWhitespace() || c == '.'

    companion object {
        /**
         * Logs the frontendId at info level, then runs the action through executeOnFrontend.
         */
        private fun executeFrontendBaseHandler(
            handler: FrontendTypingEditorActionHandler,
            editor: Editor,
            caret: Caret?,
            context: DataContext
        ) {
            FrontendEditorActionHandler.logger.info("Executing frontend editor base handler '${handler.frontendId}'")

            handler.executeOnFrontend(editor, caret, context)
        }
    }

}

/** The typing handlers the descriptor registers for the editor's keys that change text (the backend's TextControl actions). */
class FrontendEnterHandler(baseHandler: EditorActionHandler) : FrontendTypingEditorActionHandler("EditorEnter", baseHandler)

class FrontendTabHandler(baseHandler: EditorActionHandler) : FrontendTypingEditorActionHandler("EditorTab", baseHandler)

class FrontendBackspaceHandler(baseHandler: EditorActionHandler) : FrontendTypingEditorActionHandler("EditorBackSpace", baseHandler)

class FrontendDeleteHandler(baseHandler: EditorActionHandler) : FrontendTypingEditorActionHandler("EditorDelete", baseHandler)
