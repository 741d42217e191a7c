/*
 * Routes a typed character to the backend's typed handler when the backend can take it, and
 * otherwise answers CONTINUE. The project service first checks the typing policy, the solution
 * state and the document. It then hands the character to the asynchronous strategy when typing
 * sessions are on for the project, or to the synchronous one when they are off.
 */
package com.jetbrains.rider.editorActions

import com.intellij.codeInsight.editorActions.TypedHandlerDelegate.Result
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.messages.Topic
import com.jetbrains.rd.util.reactive.hasTrueValue
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.document.sandBoxInfo
import com.jetbrains.rider.services.RiderDefaultBackend

@Service(Service.Level.PROJECT)
@RiderOnly
class FrontendTypedHandlerManager(val project: Project) {

    fun typeCharOnBackend(c: Char, editor: Editor, file: PsiFile): Result {
        if (CustomTypingSessionPolicy.forceDisable(project)) return Result.CONTINUE

        // From here on the backend is looked up with the file's project, while the policy check
        // above and the sessions check below use the service's own project.
        val project = file.project
        val backend = IdeBackend.tryGetInstance(project) as? RiderDefaultBackend ?: return Result.CONTINUE

        if (shouldSkipTyping(editor, backend, c)) return Result.CONTINUE

        // Without a typed handler at the primary caret offset, the character is left to the
        // frontend with CONTINUE.
        val typedHandler = backend.getTypedHandler(editor, editor.caretModel.offset) ?: return Result.CONTINUE

        return if (TypingSessions.isEnabled(this.project))
            AsynchronousFrontendTypedHandlerStrategy.typeChar(c, typedHandler, editor, backend)
        else
            SynchronousFrontendTypedHandlerStrategy.typeChar(c, typedHandler, editor, backend)
    }

    private fun shouldSkipTyping(editor: Editor, backend: IdeBackend, c: Char): Boolean {
        if (!backend.solution.solutionLifecycle.isReadyForTyping.hasTrueValue) return true

        val document = editor.document
        val sandboxInfo = document.sandBoxInfo
        // A document that has no file and is not a sandbox is skipped; a sandbox can also turn off
        // typing assists for single characters.
        if (FileDocumentManager.getInstance().getFile(editor.document) == null && sandboxInfo == null) return true
        if (sandboxInfo?.disableTypingAssists?.contains(c) == true) return true

        return false
    }

    companion object {
        public val BEFORE_TYPING_SENT: Topic<IFrontendTypingListener> = Topic<IFrontendTypingListener>(
            "Before the typing signals are sent to backend", IFrontendTypingListener::class.java)

        public const val syncAllSymbolsKey: String = "rider.typing.syncAllSymbols"

        fun getInstance(project: Project): FrontendTypedHandlerManager = project.service()
    }
}
