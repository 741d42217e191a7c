/*
 * Keeps one editor's selection in step with a remote selection property, giving each local caret
 * change a version and letting an open typing session take over local and remote selections.
 * Document and caret listeners call sendCaretStateChange, which raises the version and either sets
 * editorModel.selection or queues the change while the suppressor is active; the queue is flushed
 * when the suppressor releases. Remote selections arrive in receiveSelection and go to the typing
 * session if it accepts them. Otherwise they are applied only when not older than the local
 * version. The flags dontReceiveChanges and dontSendChange stop each direction from echoing the
 * other's writes.
 */
package com.jetbrains.rider.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.assertClientIdConsistency
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.ExceptionUtil
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.ide.Suppressor
import com.jetbrains.rd.ide.editor.EditorSynchronizerBase
import com.jetbrains.rd.ide.model.RdAbstractEditorVersion
import com.jetbrains.rd.ide.model.RdCaretModelChange
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RiderTextControlModel
import com.jetbrains.rd.ide.model.ScrollingInfo
import com.jetbrains.rd.ide.model.SelectionRange
import com.jetbrains.rd.ide.model.SelectionRangeWithVersion
import com.jetbrains.rd.ide.model.SelectionVersion
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.rdtext.ITypingSession
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.document.editorSynchronizer
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rider.document.TextBufferDocumentSynchronizer

/**
 * The constructor is protected, so outside subclasses an instance is built through create, which
 * also runs init.
 */
@RiderOnly
open class EditorSynchronizerWithTypingSession protected constructor(session: ClientAppSession,
                                                                     textControlLifetime: Lifetime,
                                                                     editor: Editor,
                                                                     textControlId: TextControlId,
                                                                     private val editorModel: RiderTextControlModel,
                                                                     )
    : EditorSynchronizerBase(session, textControlLifetime, textControlId, editorModel, editor), DocumentListener, CaretListener {
    /**
     * While this reports that changes should be suppressed, outgoing selections are queued rather
     * than sent; its release triggers flushQueuedChanges for as long as textControlLifetime lives.
     */
    val suppressor = Suppressor()
    /**
     * True only during the set call in sendSelection, so the selection subscription ignores the
     * echo of this side's own write.
     */
    private var dontReceiveChanges = false

    /**
     * Selections held back by the suppressor, in the order they were made; each already carries
     * the version it was given.
     */
    private val queuedChanges = ArrayList<SelectionRangeWithVersion>()
    /**
     * Raised on every local send and replaced by every remote version that is accepted or
     * committed.
     */
    private var version: SelectionVersion = initVersion
    /**
     * Last selection sent or applied; a typing session snapshots it when it opens.
     */
    private var currentSelection: SelectionRange = editor.caretModel.createSelectionRange()

    val currentVersion: SelectionVersion
        get() = version

    override fun getEditorModel(): RiderTextControlModel = editorModel

    override fun init() {
        // The selection property is switched to slave before the base init and before the
        // subscriptions below are made.
        assertClientIdConsistency(ClientId(textControlId.clientId), "FrontendEditorSynchronizer")
        (editorModel.selection as RdOptionalProperty<*>).slave()
        super.init()
        // Flushing on release sends the queued selections in their original order.
        suppressor.onRelease(textControlLifetime) { flushQueuedChanges() }
        editorModel.selection.advise(textControlLifetime) { receiveSelection(it) }
        editorModel.scrolling.advise(textControlLifetime, ::receiveScrollingRequest)
    }

    /**
     * Runs under this synchronizer's client id; an empty queue does nothing, otherwise every entry
     * is sent and then the queue is cleared.
     */
    private fun flushQueuedChanges() {
        ClientId.withClientId(clientId) {
            if (queuedChanges.isEmpty()) return@withClientId
            logger.trace { "Flushing queued selection changes (${queuedChanges.size}), the last is ${queuedChanges.last().toDebugString()}." }

            queuedChanges.forEach { sendSelection(it) }
            queuedChanges.clear()
        }
    }


    /**
     * The reason is used only in trace output. A change is dropped while a backend selection is
     * being applied or while the typing session commits; otherwise it is versioned, offered to the
     * session and then sent or queued.
     */
    protected open fun sendCaretStateChange(reason: String) {
        ClientId.withClientId(clientId) {
            logger.trace { "$reason. Selection is ${editor.caretModel.createSelectionRange().toDebugString()}." }
            if (dontSendChange) {
                logger.trace { "Updating from backend is going." }
                return@withClientId
            }

            if (paranoidLogger.isTraceEnabled) {
                paranoidLogger.trace(ExceptionUtil.currentStackTrace())
            }

            val selection = editor.caretModel.createSelectionRange()

            val typingSession = activeTypingSession
            if (typingSession != null && typingSession.isCommitting) {
                logger.trace { "Don't send selection because of committing: ${selection.toDebugString()}." }
                return@withClientId
            }
            
            // The version rises only after the early returns, so dropped changes never use up a
            // version.
            incrementVersion()
            currentSelection = selection

            val model = SelectionRangeWithVersion(selection, version)

            // The result is ignored: the selection is still sent or queued even when the session
            // accepts it.
            typingSession?.tryPushLocalChange(selection)

            if (suppressor.shouldSuppress()) {
                logger.trace { "Suppressing selection: ${selection.toDebugString()}." }
                queuedChanges.add(model)
            } else {
                sendSelection(model)
            }
        }
    }

    private fun incrementVersion() {
        // The increment is not marked as master when the backend is updating this document for
        // this session.
        val isMaster = !TextBufferDocumentSynchronizer.isBackendUpdateInProgress(editor.document, session)
        version = version.incrementMaster(isMaster)

        logger.trace { "Incrementing version: Current $version" }
    }

    private fun sendSelection(model: SelectionRangeWithVersion) {
        assertClientIdConsistency(clientId, "performSend")
        // The finally block clears the flag even when set throws, so later remote selections are
        // not ignored for good.
        try {
            dontReceiveChanges = true
            logger.trace { "Sending selection ${model.toDebugString()}" }
            editorModel.selection.set(model)
        } finally {
            dontReceiveChanges = false
        }
    }

    override fun receiveSelection(change: RdCaretModelChange) {
        // Any other RdCaretModelChange subtype fails this cast with ClassCastException.
        change as SelectionRangeWithVersion
        if (dontReceiveChanges) return

        logger.trace { "Receiving selection ${change.toDebugString()}." }
        // Suppression is only logged here; incoming selections are still handled.
        if (suppressor.shouldSuppress()) {
            logger.debug { "Editor changes is suppressed." }
        }

        val activeTypingSession = activeTypingSession
        if (activeTypingSession != null) {
            // An opened session accepts changes not older than the version it opened with, and an
            // accepted change is not applied to the editor.
            val result = activeTypingSession.tryPushRemoteChange(change)
            if (result) return
        }
        applyRemoteSelection(change)
    }

    private fun applyRemoteSelection(model: SelectionRangeWithVersion) {
        // Only a strictly newer local version rejects the change: if local and remote compare
        // equal, the remote one is adopted.
        if (version.compareTo(model.version) > 0) {
            logger.trace { "Rejecting: local: ${version.toDebugString()} > remote: ${model.version.toDebugString()}." }
            return
        }

        // The remote version is taken even when the selection turns out equal and nothing is
        // applied.
        version = model.version

        val backendSelection = model.selection

        val uiSelection = editor.caretModel.createSelectionRange()

        if (uiSelection == backendSelection) {
            logger.trace { "Skipping equal selection." }
            return
        } else {
            applyBackendSelection(backendSelection)
        }
    }

    private fun applyBackendSelection(backendSelection: SelectionRange) {
        try {
            logger.trace { "Applying backend selection change." }
            // Caret events fired by applyTo reach sendCaretStateChange, which returns early while
            // this flag is set, so the backend's own selection is not sent back.
            dontSendChange = true

            currentSelection = backendSelection
            backendSelection.applyTo(editor)
        } finally {
            dontSendChange = false
        }
    }

    override fun receiveScrollingRequest(request: ScrollingInfo) {
        // Scrolling requests are dropped while a typing session is active.
        if(activeTypingSession != null) return
        super.receiveScrollingRequest(request)
    }

    override fun documentChanged(e: DocumentEvent) {
        // A change on a disposed editor is reported through throwDisposalError when it is an
        // EditorImpl, otherwise through the logger.
        if (editor.isDisposed) {
            val editorImpl = editor as? EditorImpl
            if (editorImpl != null) editorImpl.throwDisposalError("Editor is already disposed")
            else logger.error("Editor is already disposed.")
        }

        // The flag is cleared first, so caret moves after this change are sent again by
        // caretPositionChanged.
        documentChanging = false
        ClientId.withClientId(clientId) { sendCaretStateChange("Document was changed") }
    }

    // A caret moved by a document change is sent once, with the change.
    private var documentChanging = false

    /**
     * Set before a document edit so the caret moves it causes are not sent one by one.
     */
    override fun beforeDocumentChange(event: DocumentEvent) {
        documentChanging = true
    }

    override fun caretPositionChanged(event: CaretEvent) {
        if (documentChanging) return
        ClientId.withClientId(clientId) { sendCaretStateChange("Caret was moved") }
    }

    /**
     * At most one session exists at a time; startTypingSession requires it to be null.
     */
    private var activeTypingSession:FrontendEditorTypingSession? = null

    /**
     * Requires a live lifetime and no active session. Creating the session publishes its starting
     * version, and ending the lifetime clears it through finishTypingSession.
     */
    fun startTypingSession(lifetime: Lifetime): ITypingSession<SelectionRange> {
        assertClientIdConsistency(clientId, "FrontendEditorSynchronizer.startTypingSession")
        require(activeTypingSession == null) { "activeTypingSession == null" }
        require(lifetime.isAlive)

        val session = FrontendEditorTypingSession()
        activeTypingSession = session
        lifetime.onTermination(::finishTypingSession)

        return session
    }

    internal fun finishTypingSession() {
        // Fails if no session is active, for example when called twice.
        require(activeTypingSession != null) { "activeTypingSession != null" }

        activeTypingSession = null
    }

    /**
     * Fails the assertion while any suppressed selection is still waiting to be flushed.
     */
    fun assertEmptyChangesQueue() {
        logger.assertTrue(queuedChanges.isEmpty(), "queuedChanges.isEmpty()")
    }

    override fun getVersion(): RdAbstractEditorVersion = version


    /**
     * Takes the synchronizer's version and selection when opened. State moves from Opened to
     * Committing through startCommitRemoteVersion or to Closing through rollbackRemoteVersion, and
     * nothing here moves it back to Opened.
     */
    private inner class FrontendEditorTypingSession : ITypingSession<SelectionRange> {
        private val versionBeforeOpening = currentVersion
        private val selectionBeforeOpening = currentSelection

        private var state = State.Opened
        private var lastRemoteChange: SelectionRangeWithVersion? = null

        override val onRemoteChange: Signal<SelectionRange> = Signal()

        override val onLocalChange: Signal<SelectionRange> = Signal()

        init {
            // The backend is told which version the session began from.
            editorModel.versionBeforeTypingSession.set(versionBeforeOpening)

            logger.trace { "VersionBeforeTypingSession is ${versionBeforeOpening.toDebugString()}" }
        }

        val isCommitting: Boolean get() = state == State.Committing

        /**
         * Returns false outside the Opened state, so local changes are no longer forwarded once a
         * commit or rollback has begun.
         */
        fun tryPushLocalChange(selection: SelectionRange): Boolean {
            if (state != State.Opened) return false
            logger.trace { "Put local change into typing session." }
            onLocalChange.fire(selection)
            return true
        }

        fun tryPushRemoteChange(selectionWithVersion: SelectionRangeWithVersion): Boolean {
            if (state != State.Opened) return false
            // With versionBeforeOpening at V, a remote change older than V returns false, and
            // receiveSelection then passes it to applyRemoteSelection.
            if (selectionWithVersion.version.compareTo(versionBeforeOpening) < 0) {
                return false
            }
            logger.trace { "Put remote change into typing session." }
            onRemoteChange.fire(selectionWithVersion.selection)
            lastRemoteChange = selectionWithVersion
            return true
        }

        override fun startCommitRemoteVersion() {
            require(state == State.Opened) { "state == State.Opened" }
            state = State.Committing
        }

        /**
         * Sets the synchronizer's version and selection to the last remote change, or back to the
         * opening snapshot if none arrived; the editor itself is not touched and state stays
         * Committing.
         */
        override fun finishCommitRemoteVersion() {
            if (lastRemoteChange != null) {
                version = lastRemoteChange!!.version
                currentSelection = lastRemoteChange!!.selection
            } else {
                version = versionBeforeOpening
                currentSelection = selectionBeforeOpening
            }
        }

        override fun rollbackRemoteVersion() {
            require(state == State.Opened) { "state == State.Opened" }
            // Closing is not Committing, so the sendCaretStateChange below is not dropped: it
            // raises the version and sends the current selection.
            state = State.Closing
            sendCaretStateChange("Promote master version")
        }
    }

    private enum class State {
        Opened, Committing, Closing
    }

    companion object {
        const val PARANOID_CATEGORY = "#com.jetbrains.rider.editors@paranoid"
        /**
         * When its trace level is on, sendCaretStateChange logs the current stack trace for every
         * change it handles.
         */
        private val paranoidLogger = Logger.getInstance(PARANOID_CATEGORY)

        fun create(session: ClientAppSession,
                   textControlLifetime: Lifetime,
                   editor: Editor,
                   textControlId: TextControlId,
                   editorModel: RiderTextControlModel): EditorSynchronizerWithTypingSession {
            return EditorSynchronizerWithTypingSession(session, textControlLifetime, editor, textControlId, editorModel).apply { init() }
        }

        /**
         * Saves the caret offset of each editor on the document, runs document recovery, then
         * restores the offsets and resends caret state even if recovery throws. An editor at
         * offset 42 is moved back to 42 and, if it uses this synchronizer, sends its selection
         * with the reason "Recovering".
         */
        fun recoverEditorsSynchronization(documentId: RdDocumentId, session: ClientAppSession) {
            val editors = FrontendTextControlHost.getInstance(session).getEditorsIds(documentId)

            val editorsWithOffsets = ArrayList<Pair<Editor, Int>>()
            for (editor in editors) {
                editorsWithOffsets.add(editor to editor.caretModel.offset)
            }
            try {
                TextBufferDocumentSynchronizer.recoverDocumentModelSynchronization(documentId, session)
            } finally {
                for ((editor, offset) in editorsWithOffsets) {
                    editor.caretModel.moveToOffset(offset)
                    (editor.editorSynchronizer as? EditorSynchronizerWithTypingSession)?.sendCaretStateChange("Recovering")
                }
            }
        }
    }
}
