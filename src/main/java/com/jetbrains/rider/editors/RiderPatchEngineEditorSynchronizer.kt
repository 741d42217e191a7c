/*
 * Connects an editor to a text control model through a patch engine by extending the base
 * patch-engine editor synchronizer. Instances come only from create, which runs init right after
 * construction. Scrolling, visibility and focus requests from the model first run the base or
 * notification step, then update local state. Opening an editor suppresses protocol pumping on
 * every frontend session for the duration of the open. Caret state sent to the model combines the
 * primary caret's id, the editor's carets and the document synchronizer's version.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.util.application
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.editor.PatchEngineEditorSynchronizer
import com.jetbrains.rd.ide.editor.createModelCaret
import com.jetbrains.rd.ide.editor.id
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdOpenFileDescriptor
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.requests.RdPatchEngine
import com.jetbrains.rd.platform.protocol.getAsRdDispatcher
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getFrontendSessions
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.patches.isPatchEngineEnabled
import com.jetbrains.rider.document.RdCommandService

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.jetbrains.rd.util.lifetime.using
import com.jetbrains.rd.util.lifetime.coroutineScope

@Suppress("UnstableApiUsage")
class RiderPatchEngineEditorSynchronizer private constructor(
    textControlLifetime: Lifetime,
    session: ClientAppSession,
    editor: Editor,
    editorId: TextControlId,
    editorModel: TextControlModel,
    documentSynchronizer: PatchEngineDocumentSynchronizer,
    engine: RdPatchEngine
) : PatchEngineEditorSynchronizer(
    textControlLifetime,
    session,
    editor,
    editorId,
    editorModel,
    documentSynchronizer,
    engine
) {
    companion object {
        /**
         * The constructor is private, so this is the only way to get an instance, and it
         * guarantees init has run before the caller sees it.
         */
        fun create(
            session: ClientAppSession,
            textControlLifetime: Lifetime,
            editorId: TextControlId,
            editorModel: TextControlModel,
            editor: Editor,
            documentSynchronizer: PatchEngineDocumentSynchronizer,
            engine: RdPatchEngine
        ): RiderPatchEngineEditorSynchronizer {
            val synchronizer = RiderPatchEngineEditorSynchronizer(
                textControlLifetime,
                session,
                editor,
                editorId,
                editorModel,
                documentSynchronizer,
                engine
            )
            synchronizer.init()

            return synchronizer
        }
    }

    fun receiveScrollingRequest(request: ScrollingInfo) {
        // Listeners are notified before the scroll is applied, so they observe the request ahead
        // of any resulting editor change.
        scrollingReceived.fire(request)
        performScrollingRequest(request)
    }

    override fun receiveVisibleRequestFromModel() {
        super.receiveVisibleRequestFromModel()
        // A visibility request clears focus before marking visible, so showing an editor never
        // leaves it focused.
        this.setFocused(false)
        this.setVisible(true)
    }

    override fun receiveFocusRequestFromModel(descriptor: RdOpenFileDescriptor) {
        super.receiveFocusRequestFromModel(descriptor)
        this.setFocused(true)
    }

    override fun openEditor(focus: Boolean, descriptor: RdOpenFileDescriptor) {
        // Protocol processing stays suppressed for every frontend session while the editor is being opened
        Lifetime.using { lifetime ->
            for (session in application.getFrontendSessions()) {
                val logger = Logger.getInstance(ClientSessionsManager::class.java)
                // A failure for one session is logged and the loop moves on to the remaining
                // sessions.
                runCatching {
                    session.getProtocol().scheduler.getAsRdDispatcher().suppressPumping(lifetime)

                    if (isPatchEngineEnabled()) {
                        // UNDISPATCHED starts the coroutine on the current thread up to its first
                        // suspension, and the coroutine is scoped to the same lifetime as the
                        // suppression, which ends when the using block returns.
                        lifetime.coroutineScope.launch(
                            Dispatchers.Default,
                            CoroutineStart.UNDISPATCHED,
                            TextControlUtilsSuspendProtocolProcessingCookieClosure1x1x1(session)
                        )
                    }
                }.getOrLogException(logger)
            }

            // The base open runs inside the command service call and still within the suppression
            // lifetime, so pumping resumes only after it completes.
            RdCommandService.getInstance(session).startSessionIfThereIsCommandFromBackend {
                super.openEditor(focus, descriptor)
            }
        }
    }

    override fun createModelCaretState(): RdCaretState {
        return buildPrimaryCaretState(editor.caretModel)
    }

    private fun buildPrimaryCaretState(caretModel: CaretModel): RdCaretState {
        // Uses the caret model's primary caret for the id and reports every caret of the editor.
        val primaryCaret = caretModel.primaryCaret
        // Throws IllegalStateException if the primary caret has no id.
        val caretId = primaryCaret.id ?: error("Caret id is null")
        // Carets for which createModelCaret returns null are dropped, so the list can be shorter
        // than the caret count.
        val carets = caretModel.allCarets.mapNotNull { it.createModelCaret() }
        // The cast throws ClassCastException if the synchronizer's version is not an
        // RdDocumentVersion.
        return RdCaretState(caretId, carets, documentSynchronizer.version as RdDocumentVersion)
    }
}
