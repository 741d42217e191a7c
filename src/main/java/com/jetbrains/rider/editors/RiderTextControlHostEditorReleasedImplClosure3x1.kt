/*
 * Suspending callback whose only work is one edtWriteAction. Saving and id removal both happen
 * inside it, so the id leaves releasingEditors only after saveDocument returns.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.jetbrains.rd.ide.model.RdDocumentId
import kotlinx.coroutines.CoroutineScope

/**
 * Saves the document of the released editor in a write action on the EDT
 * and then removes the document from the releasing editors.
 */
internal class RiderTextControlHostEditorReleasedImplClosure3x1(
    private val event: EditorFactoryEvent,
    private val documentId: RdDocumentId?,
    private val host: RiderTextControlHost
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        edtWriteAction {
            saveReleasedDocument(event, documentId, host)
        }
    }
}

private fun saveReleasedDocument(
    event: EditorFactoryEvent,
    id: RdDocumentId?,
    host: RiderTextControlHost
) {
    // Both trace lines check isTraceEnabled first, so the document's full text is only
    // concatenated into a string when tracing is on.
    if (RiderTextControlHost.logger.isTraceEnabled) RiderTextControlHost.logger.trace("Saving document after editor release : " + event.editor.document)
    if (RiderTextControlHost.logger.isTraceEnabled) RiderTextControlHost.logger.trace("\n " + event.editor.document.text)
    FileDocumentManager.getInstance().saveDocument(event.editor.document)
    // With a null id only the save is done, and releasingEditors is left untouched.
    if (id != null) {
        host.riderDocumentsOperationModel.releasingEditors.remove(id)
    }
}
