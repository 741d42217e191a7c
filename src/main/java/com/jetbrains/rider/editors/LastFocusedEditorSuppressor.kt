/*
 * Suppresses sending an editor's changes to the backend while a caller-supplied lifetime is alive,
 * and lets callers either forbid such suppression or force it off. One request engages four layers
 * in one pass: the session's typing-session suppressor, the editor's synchronizer, the
 * synchronizers of other editors on the same document, and the document synchronizer's send path.
 * All four are tied to the same lifetime. Two plain fields hold the shared state: a veto counter
 * and the set of suppressed editors. Veto, suppress and force release do nothing when typing
 * sessions are disabled.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.and
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.client.getFrontendProjectSession
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rdclient.document.getTextControlId
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.patches.isTypingSessionEnabled
import com.jetbrains.rider.document.DocumentSuppressionKind
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer
import com.jetbrains.rider.document.getEditorSynchronizerWithTypingSession
import com.jetbrains.rider.editorActions.TypingSessions

@RiderOnly(reason = "Should be eliminated when migrating to patch engine")
class LastFocusedEditorSuppressor(val session: ClientProjectSession)
    : LifetimedService(), ILastFocusedEditorSuppressor {
    private val logger = Logger.getInstance(LastFocusedEditorSuppressor::class.java)

    /**
     * True only while no veto lifetime is open. Suppression requests are refused otherwise.
     */
    override val maySuppress: Boolean
        get() = vetoes == 0

    /**
     * Number of veto lifetimes still open. Each vetoSuppression call adds one until its lifetime
     * ends.
     */
    private var vetoes: Int = 0
    override fun vetoSuppression(lifetime: Lifetime, reason: String) {
        if (!isTypingSessionEnabled()) return

        // The bracket increments at once and decrements on termination. Two overlapping vetoes
        // therefore keep maySuppress false until both lifetimes end, and the require stops the
        // count from going below zero.
        lifetime.bracket(
                { logger.trace { "Veto to suppress any editors. |$reason|" }; vetoes++ },
                { require(vetoes > 0) { "vetoes > 0" }; vetoes--; if (maySuppress) logger.trace { "Allow to suppress editors again (there are not any vetoes)." } })
    }

    /**
     * Editors with live suppression, kept so that the force-release path can find them.
     */
    protected val suppressedEditors: MutableSet<Editor> = HashSet()
    @RequiresEdt
    override fun suppressForLastFocusedEditorChanges(editor: Editor, lifetime: Lifetime, reason: String): Boolean {
        if (!isTypingSessionEnabled()) return false
        if (!maySuppress) {
            logger.info("Suppression is prohibited now.")
            return false
        }

        logger.trace { "Suppressing was requested for editor $editor, reason: $reason" }
        // A dead lifetime is treated as a caller error and throws instead of returning false.
        require(lifetime.isAlive) { "lifetime is already terminated" }

        val textControlId = editor.getTextControlId() ?: return false

        // Every suppressor is looked up before any is engaged. A missing text control id or
        // document synchronizer returns false with nothing suppressed, while a missing editor
        // synchronizer here or on a split editor throws.
        val editorSynchronizer = editor.getEditorSynchronizerWithTypingSession()?.suppressor ?: error("editorSynchronizer is null")
        val splitEditorsSuppressors = editorSynchronizer.let { getSplitEditors(editor).map { it.getEditorSynchronizerWithTypingSession()?.suppressor ?: error("editorSynchronizer is null") } }

        // The document synchronizer must be a TextBufferDocumentSynchronizer. A null one gives
        // false, and any other non-null type fails the cast.
        val documentSuppressor = ((editor.document.getDocumentSynchronizer(session.appSession)
                ?: null) as TextBufferDocumentSynchronizer?)?.suppressor ?: return false

        val typingSessionSuppressor = TypingSessions.getInstance(session).suppressor

        // Logged only when all three were already released, that is, when this call starts a new
        // suppression instead of nesting inside one.
        if (editorSynchronizer.released.value && documentSuppressor.released.value && typingSessionSuppressor.released.value)
            logger.trace { "Suppressing '${textControlId.documentId.toDebugString()}' editor changes to backend... Reason: |$reason|" }

        (editorSynchronizer.released and documentSuppressor.released and typingSessionSuppressor.released).change.advise(lifetime) { isFinishedSuppression ->
            if (!isFinishedSuppression) return@advise
            // The combined flag turns true only once the editor, document and typing-session
            // suppressors are all released again.
            logger.trace { "Finished suppressing '${textControlId.documentId.toDebugString()}' editor changes to backend due to lifetime termination..." }
        }
        
        // Every suppressor receives the same lifetime, so its termination releases them together.
        typingSessionSuppressor.suppress(lifetime)
        editorSynchronizer.suppress(lifetime)
        splitEditorsSuppressors.forEach { it.suppress(lifetime) }
        documentSuppressor.suppressSendDocumentChanges(lifetime, DocumentSuppressionKind.Normal)
        
        suppressedEditors.add(editor)
        // The editor leaves the set when this lifetime ends, or earlier through the clear in
        // forceReleaseSuppressionForLastFocusedEditor.
        lifetime.onTermination { suppressedEditors.remove(editor) }
        return true
    }

    @RequiresEdt
    override fun forceReleaseSuppressionForLastFocusedEditor(reason: String): Boolean {
        // With typing sessions off nothing was suppressed, so success is reported.
        if (!isTypingSessionEnabled()) return true

        var isForceReleased = true
        for (editor in suppressedEditors) {
            val released = releaseEditorSuppressors(editor, reason)
            logger.trace { "Suppressors of editor $editor was released = $released" }

            // releaseEditorSuppressors has already run, so every editor is released even after one
            // fails. The result is true only if all succeeded: results true, false, true give
            // false.
            isForceReleased = isForceReleased and released
        }
        // Cleared unconditionally, so an editor whose release failed is not retried by a later
        // call.
        suppressedEditors.clear()
        return isForceReleased
    }

    /**
     * Missing synchronizers are logged as errors and count as released, so only suppressors that
     * exist can make the result false.
     */
    private fun releaseEditorSuppressors(editor: Editor, reason: String): Boolean {

        val editorSynchronizer = editor.getEditorSynchronizerWithTypingSession()?.suppressor
                ?: run {
                    logger.error("editorSynchronizer is null for ${editor.document}")
                    null
                }
        val splitEditorsSuppressors = editor.let { editor -> getSplitEditors(editor).mapNotNull { (it.getEditorSynchronizerWithTypingSession() ?: run { logger.error("editorSynchronizer is null for $it"); null })?.suppressor } }
        val documentSuppressor = ((editor.document.getDocumentSynchronizer(session.appSession) ?: null) as TextBufferDocumentSynchronizer?)?.suppressor
                ?: run { logger.error("documentSynchronizer is null ${editor.document}"); null }
        val typingSessionSuppressor = TypingSessions.getInstance(session).suppressor

        // Logged only when at least one suppressor is still held.
        if (editorSynchronizer?.released?.value == false || documentSuppressor?.released?.value == false || typingSessionSuppressor.released.value == false) {
            logger.trace { "Force release '${editor.getTextControlId()}' editor suppression to backend. Reason: $reason." }
        }

        val documentRelease = documentSuppressor?.forceRelease() ?: true
        splitEditorsSuppressors.forEach { it.forceRelease() }
        val editorSyncRelease = editorSynchronizer?.forceRelease() ?: true
        val typingSessionRelease = typingSessionSuppressor.forceRelease()

        // True only when the document, editor and typing-session releases all report success.
        return editorSyncRelease && documentRelease && typingSessionRelease
    }

    /**
     * Returns the other editors showing the same document id. It returns an empty list with a
     * warning when the editor has no text control id.
     */
    private fun getSplitEditors(editor: Editor): List<Editor> {
        val documentId = editor.getTextControlId()?.documentId ?: run {
            logger.warn("Tried to get split editors, but textControlId is null.")
            return emptyList()
        }

        return FrontendTextControlHost.getInstance(session.appSession).getEditorsIds(documentId).filter {
            it != editor
        }
    }

    companion object {
        /**
         * Maps the project to its frontend project session and delegates.
         */
        @Deprecated("Use an overload with project session")
        fun getInstance(project: Project): ILastFocusedEditorSuppressor = getInstance(project.getFrontendProjectSession())

        /**
         * Resolves the service registered under the ILastFocusedEditorSuppressor interface in the
         * given project session.
         */
        fun getInstance(session: ClientProjectSession): ILastFocusedEditorSuppressor = session.service<ILastFocusedEditorSuppressor>()
    }
}
