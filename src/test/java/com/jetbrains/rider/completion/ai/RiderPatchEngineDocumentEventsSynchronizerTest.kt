/*
 * One test runs an editor action request through FrontendAsyncRequestExecutor on an editor with
 * inline completion installed. Its own FrontendAsyncRequestListener records, at each of the two
 * callbacks, whether the inline completion handler is ignoring document changes. The backend
 * answers every request with a success carrying an empty patch. The recorded sequence shows the
 * handler ignoring changes after the request completes, and no longer ignoring them once the
 * responses have been executed.
 */
package com.jetbrains.rider.completion.ai

import com.intellij.codeInsight.inline.completion.InlineCompletion
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.editorActions.cwm.FrontendCallEditorActionRequest
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.resharper.model.awaitTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The registered synchronizer that keeps an editor's inline completion from reacting to the backend's answer to an editor request. */
class RiderPatchEngineDocumentEventsSynchronizerTest : DocumentSyncTestBase() {
  @Test
  fun `an editor's inline completion ignores document changes from an editor request's answer until its responses are executed`() {
    // Set before the file opens, so the request below gets this canned success, echoing its own
    // request id.
    pair.back.documentsOperationModel.requestResponseModel.request.set { info -> RdSuccessResponse(info.requestId, FrontendAsyncRequest.emptyPatch) }
    openFile("Program.cs")
    val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
    // The id is built from the selected file's path, index 0 and an editor-tab location, then
    // stored under the host's key so the request built below names this editor.
    val id = TextControlId(RdFileDocumentId(FileEditorManager.getInstance(project).selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    editor.putUserData(FrontendTextControlHost.textControlKey, id)
    val handler = InlineCompletion.install(editor)
    // what a listener after the registered ones sees of the handler
    val seen = CopyOnWriteArrayList<String>()
    // connect() without a parent disposable keeps this subscription until the bus itself goes
    // away.
    ApplicationManager.getApplication().messageBus.connect().subscribe(FrontendAsyncRequestListener.TOPIC, object : FrontendAsyncRequestListener {
      override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
        seen.add("completed, ignoring ${handler.isIgnoringDocumentChanges}")
      }
      override fun responsesExecuted(session: ClientAppSession, responses: List<RdResponse>) {
        seen.add("executed, ignoring ${handler.isIgnoringDocumentChanges}")
      }
    })
    // The request carries the same empty patch and this editor's id, naming the EditorEnter
    // action.
    val request = FrontendCallEditorActionRequest(FrontendAsyncRequest.emptyPatch, id, "EditorEnter", session, null, null)

    // Runs on the default dispatcher, off the test thread, which only waits until both callbacks
    // have been recorded.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { FrontendAsyncRequestExecutor.getInstance(session).executeRequest(request) }
    awaitTrue("the responses executed") { seen.size == 2 }
    // Order and values together: ignoring was on between completion and execution, and off once
    // the responses had run.
    assertEquals(listOf("completed, ignoring true", "executed, ignoring false"), seen)
  }
}
