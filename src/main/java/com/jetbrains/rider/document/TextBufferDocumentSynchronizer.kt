/*
 * Keeps an IntelliJ Document and a backend RdDeferrableTextBuffer in step in both directions.
 * Local edits reach documentChanged and are turned into RdTextChange values. They are fired at
 * once, or queued while the suppressor asks to hold them until flushChanges sends them. Backend
 * changes come through receiveDocumentChange, which applies them inside a write command with
 * backendUpdateInProgressMarker set, so documentChanged ignores the events they cause. A failed
 * apply raises a recover request, and unless an AccumulatedRecoverRequests object has switched
 * auto recovery off, the buffer is reset to the document's current text.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.ex.PrioritizedDocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.document.DocumentSynchronizer
import com.jetbrains.rd.ide.document.createLogCategory
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.ide.document.toDebugString
import com.jetbrains.rd.ide.model.DocumentVersion
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdTextBufferDocumentModel
import com.jetbrains.rd.platform.util.IDocumentRangeShifter
import com.jetbrains.rd.rdtext.ITypingSession
import com.jetbrains.rd.rdtext.impl.RdDeferrableTextBuffer
import com.jetbrains.rd.rdtext.impl.RdTextBuffer
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.assertAlive
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import com.jetbrains.rider.daemon.TextBufferDocumentRangeShifter
import com.jetbrains.rider.protocol.projectSessionOrNull
import java.io.File

/**
 * Subclasses can change behaviour through verifyMayUpdateDocument, createModelChange,
 * documentConsistencyAssertionsEnabled and isReceivingChange.
 */
abstract class TextBufferDocumentSynchronizer(protected val session: ClientAppSession,
                                              final override val document: Document,
                                              private val file: VirtualFile?,
                                              final override val modelDocument: RdTextBufferDocumentModel,
                                              val documentId: RdDocumentId,
                                              val suppressor: FrontendDocumentSuppressor
) : PrioritizedDocumentListener, DocumentSynchronizer {
    companion object {
        /**
         * Shared by every instance; it only makes each synchronizer's logger category distinct.
         */
        private var debugId = 0

        private fun TextBufferDocumentSynchronizer.applyBackendChange(change: RdTextChange) {
            if (logger.isTraceEnabled)
                logger.trace(
                    "Applying document change from backend '${documentId.toDebugString()}':\n$change, " +
                        "buffer version: ${textBuffer.bufferVersion}."
                )

            // Paired with stopGuardedBlockChecking in the finally block, so the checking state is
            // restored even when applying throws.
            document.startGuardedBlockChecking()

            // A nested backend apply fails here instead of clearing the marker early for the outer
            // one.
            require(!backendUpdateInProgressMarker) { "inconsistent currentBackendUpdate value" }
            backendUpdateInProgressMarker = true
            try {
                DocumentChangeModelConversion.applyModelChange(change, document, documentConsistencyAssertionsEnabled)

                if (documentConsistencyAssertionsEnabled) {
                    textBuffer.assertState(document.text)
                }
            } catch (t: Throwable) {
                logger.error("Exception while applying document change to idea's document", t)
                hasRecoverRequest = true
            }
            finally {
                backendUpdateInProgressMarker = false
                document.stopGuardedBlockChecking()
            }

            // With auto recovery off, the request stays pending and can be read through
            // AccumulatedRecoverRequests.hasRequests.
            if (hasRecoverRequest && autoRecoverEnabled) {
                recoverWithText(document.text)
            }
        }

        private fun TextBufferDocumentSynchronizer.finishTypingSession() =
            textBuffer.finishTypingSession()

        /**
         * Must run on the dispatch thread. It returns silently for non-local or non-file ids, for
         * a missing file or document, or when the synchronizer is not of this type. Otherwise it
         * resets the buffer to the document text.
         */
        fun recoverDocumentModelSynchronization(documentId: RdDocumentId, session: ClientAppSession) {
            ApplicationManager.getApplication().assertIsDispatchThread()

            if (documentId !is RdFileDocumentId || !documentId.isLocalFile) return

            val virtualFile = VfsUtil.findFileByIoFile(File(documentId.filePath), true) ?: return
            val ijDocument = FileDocumentManager.getInstance().getDocument(virtualFile) ?: return

            val synchronizer = ijDocument.getDocumentSynchronizer(session) as? TextBufferDocumentSynchronizer
            synchronizer?.recoverWithText(ijDocument.text)
        }

        /**
         * Lets other listeners tell whether a document event comes from a backend change; false
         * when the document has no synchronizer of this type.
         */
        fun isBackendUpdateInProgress(document: Document, session: ClientAppSession): Boolean {
            val synchronizer = document.getDocumentSynchronizer(session) as? TextBufferDocumentSynchronizer
            return synchronizer?.backendUpdateInProgressMarker ?: false
        }
    }

    private val logger: Logger

    open val isReceivingChange: Boolean = false

    override val version: DocumentVersion
        get() = DocumentVersion(textBuffer.bufferVersion)

    override fun createRangeShifter(): IDocumentRangeShifter {
        // The cast throws ClassCastException if the model's buffer is not an RdTextBuffer.
        return TextBufferDocumentRangeShifter(documentLifetime, textBuffer as RdTextBuffer)
    }

    fun startTypingSession(lifetime: Lifetime): ITypingSession<RdTextChange> {
        // The lifetime must be alive, so that the termination callback that ends the typing
        // session is actually registered.
        lifetime.assertAlive()

        val session = textBuffer.startTypingSession()
        lifetime.onTermination { finishTypingSession() }
        return session
    }

    protected open fun verifyMayUpdateDocument(file: VirtualFile?, event: DocumentEvent) {}

    /**
     * Indicates whether synchronizer verifies each change in the document.
     */
    protected open val documentConsistencyAssertionsEnabled: Boolean
        get() = false

    /**
     * If there are enqueued changes, fires them to the backend immediately.
     */
    fun flushChanges() {
        if (textBuffer.isQueueEmpty) return

        if (logger.isTraceEnabled) logger.trace("Flushing deferred '${file?.name}' document changes.")
        textBuffer.flush()
    }

    /**
     * True only while applyBackendChange is writing into the document.
     */
    protected var backendUpdateInProgressMarker = false
    /**
     * Turned off and back on only by AccumulatedRecoverRequests.
     */
    private var autoRecoverEnabled = true
    /**
     * Set when a backend change fails to apply; cleared only by recoverWithText.
     */
    private var hasRecoverRequest = false

    init {
        // For example, the first synchronizer created gets #0 in its category and the next gets
        // #1.
        logger = Logger.getInstance("#com.jetbrains.rdclient.document.Document#$debugId(${documentId.createLogCategory()})")
        debugId++
    }

    override fun documentChanged(event: DocumentEvent) {
        // Skips events caused by applying a backend change, so that change is not echoed back to
        // the backend.
        if (backendUpdateInProgressMarker) return

        verifyMayUpdateDocument(file, event)

        if (logger.isTraceEnabled)
            logger.trace("Document '${file?.name}' changed from IDEA side. New fragment: '${event.newFragment.escapeLineBreaks()}', " +
                    "OldFragment: '${event.oldFragment.escapeLineBreaks()}'")

        propagateIdeaChange(event)
    }

    protected open fun createModelChange(change: DocumentEvent): RdTextChange = DocumentChangeModelConversion.createModelChange(change)

    private fun propagateIdeaChange(ideaChange: DocumentEvent) {
        val document = ideaChange.document

        val change = createModelChange(ideaChange)
        val isSuppressed = suppressor.shouldSuppressSendDocumentChanges()

        if (logger.isTraceEnabled) {
            logger.trace(if (isSuppressed) "Queueing change $change." else "Firing change $change.")
        }
        // While suppressed, changes pile up in order in the buffer's queue instead of being sent.
        if (isSuppressed) {
            textBuffer.queue(change)
        } else {
            // Firing while older changes are still queued would let this change overtake them, so
            // the queue must already be flushed; a violation is reported through
            // logger.assertTrue.
            assertEmptyChangesQueue()
            textBuffer.fire(change)
        }

        // Runs after both the queue and the fire path, comparing the buffer with the document's
        // new text.
        if (documentConsistencyAssertionsEnabled) {
            textBuffer.assertState(document.text)
        }
    }

    fun receiveDocumentChange(modelChange: RdTextChange) {
        // A backend change can only be applied when the session has a project, since the write
        // command needs one.
        val project = session.projectSessionOrNull?.project
            ?: throw IllegalStateException("Project did not found for $document")

        WriteCommandAction.writeCommandAction(project).run<RuntimeException>{
            applyBackendChange(modelChange)
        }
    }

    override fun beforeDocumentChange(event: DocumentEvent) {}

    override fun getPriority(): Int = 119

    private fun recoverWithText(text: String) {
        // Cleared before the reset, so a later failure raises a fresh request.
        hasRecoverRequest = false
        logger.warn("Firing recovering text change.")
        textBuffer.reset(text)
    }

    /**
     * Switches off auto recovery on the synchronizer for as long as this object is alive; the
     * require calls reject nesting and double disposal. Pending requests stay set, so the owner
     * decides whether to recover.
     */
    class AccumulatedRecoverRequests(private val documentSynchronizer: TextBufferDocumentSynchronizer) : Disposable {
        init {
            require(documentSynchronizer.autoRecoverEnabled)
            documentSynchronizer.autoRecoverEnabled = false
        }

        val hasRequests: Boolean
            get() = documentSynchronizer.hasRecoverRequest

        override fun dispose() {
            require(!documentSynchronizer.autoRecoverEnabled)
            documentSynchronizer.autoRecoverEnabled = true
        }
    }

    fun accumulateRecoverRequests() = AccumulatedRecoverRequests(this)

    private fun CharSequence.escapeLineBreaks(): String = this.toString().replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Read from modelDocument on every access rather than stored.
     */
    private val textBuffer: RdDeferrableTextBuffer get() = modelDocument.text

    fun assertEmptyChangesQueue() {
        logger.assertTrue(textBuffer.isQueueEmpty, "TextBuffer must be flushed before.")
    }
}
