/*
 * Closes a typing session's mediator when the editor showing that session's text control goes
 * away. When an editor of the same project is bound with the session's text control id, a handler
 * is attached to that binding's lifetime, and its termination is treated as the editor being
 * closed.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.FrontendTextControlHostListener

class TypingSessionsOpenNewTypingSessionClosure3 internal constructor(
    private val myProject: Project,
    private val typingSessionTextControlId: TextControlId,
    private val mediator: TypingSessionMediator
) : FrontendTextControlHostListener {

    override fun editorBound(
        lifetime: Lifetime,
        appSession: ClientAppSession,
        textControlId: TextControlId,
        editorModel: TextControlModel,
        editor: Editor
    ) {
        // Editors from other projects are ignored before the id is compared.
        if (editor.project != myProject) return

        if (typingSessionTextControlId == textControlId) {
            // The handler is registered only if the binding lifetime is still alive.
            lifetime.onTerminationIfAlive {
                closeMediatorOnEditorClosed(mediator)
            }
        }
    }

    private fun closeMediatorOnEditorClosed(mediator: TypingSessionMediator) {
        mediator.close("editor was closed")
    }
}
