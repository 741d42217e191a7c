/*
 * Adapts the text-buffer synchronizer for Rider. Local edits made while the backend is syncing the
 * same file are rejected unless the backend-update marker is set. Consistency assertions follow
 * the backend diagnostics setting, and editor events are turned into model text changes by a
 * shared converter.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.RdDocumentId
import com.jetbrains.rd.ide.model.RiderTextBufferDocumentModel
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rider.editors.RiderBackendInteractionHelper
import com.jetbrains.rider.model.diagnosticsModel
import com.jetbrains.rider.protocol.projectSessionOrNull

class RiderDocumentSynchronizer(
    override val documentLifetime: Lifetime,
    session: ClientAppSession,
    document: Document,
    file: VirtualFile?,
    modelDocument: RiderTextBufferDocumentModel,
    modelDocumentId: RdDocumentId,
    suppressor: FrontendDocumentSuppressor
) : TextBufferDocumentSynchronizer(
    session,
    document,
    file,
    modelDocument,
    modelDocumentId,
    suppressor
) {

    /**
     * Looked up from the session on first use, when the first edit is checked.
     */
    private val gateway by lazy { findGateway(session) }
    override fun verifyMayUpdateDocument(file: VirtualFile?, event: DocumentEvent) {
        super.verifyMayUpdateDocument(file, event)
        // Passes when no backend sync is running for the file or when
        // backendUpdateInProgressMarker is set. Otherwise require throws IllegalArgumentException,
        // quoting the old and new fragments and the offset.
        require(!gateway.isSyncFromBackendInProgress(file) || backendUpdateInProgressMarker) {
            "Someone is intentionally modifying the document while syncing from backend. " +
                    "Change: '${event.oldFragment}' -> '${event.newFragment}' in ${event.offset}"
        }
    }

    override val documentConsistencyAssertionsEnabled: Boolean get() {
        // If there is no project session, protocol model or diagnostics model, this yields false,
        // so assertions stay off.
        return session.projectSessionOrNull?.getProtocolModel()?.diagnosticsModel?.backendDocumentAssertEnabled?.value ?: false
    }

    override fun createModelChange(change: DocumentEvent): RdTextChange {
        return DocumentChangeModelConversion.createModelChange(change)
    }

    private fun findGateway(session: ClientAppSession) : RiderBackendInteractionHelper {
        return RiderBackendInteractionHelper.getInstance(session)
    }
}
