/*
 * Checks the ordering between the front end and the backend for one request. The backend's request
 * handler records, for each request it answers, whether that request id had already been reported
 * to it through requestQueuedOnFrontend. Submitting a phantom editor action request through the
 * front-end executor must produce exactly one queued notice for its id, and that notice must
 * arrive before the backend answers.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.model.riderRequestResponseModelModel
import com.jetbrains.resharper.model.awaitTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The registered request listener of the patch engine, telling the backend what the front end has queued. */
class RiderPatchEngineRequestsListenerTest : DocumentSyncTestBase() {
  @Test
  fun `a submitted request is told to the backend as queued on the front end before the backend answers it`() {
    val back = pair.back.documentsOperationModel.requestResponseModel
    // Thread-safe lists, because protocol callbacks can add entries while the test thread reads
    // them.
    val queued = CopyOnWriteArrayList<Long>()
    back.riderRequestResponseModelModel.requestQueuedOnFrontend.advise(pair.lifetime) { queued.add(it.requestId) }
    val knownWhenAnswered = CopyOnWriteArrayList<Boolean>()
    // The answer is an empty patch, so the request completes without changing the document,
    // whatever action it names.
    back.request.set { info -> knownWhenAnswered.add(info.requestId in queued); RdSuccessResponse(info.requestId, FrontendAsyncRequest.emptyPatch) }
    openFile("Program.cs")
    val id = TextControlId(RdFileDocumentId(FileEditorManager.getInstance(project).selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    // The action name is not looked up by the handler above, which answers every request alike.
    val request = PhantomCallEditorActionRequest("NoSuchBackendAction", id, null)

    // Fire and forget on the default dispatcher; completion is observed through the request's
    // status, not by joining the job.
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { FrontendAsyncRequestExecutor.getInstance(session).executeRequest(request) }
    awaitTrue("the request answered") { request.status.isCompleted }
    // Exactly one notice, carrying this request's id.
    assertEquals(listOf(request.id), queued)
    // One answer was given, and its request id was already among the queued ids when it was
    // answered.
    assertEquals(listOf(true), knownWhenAnswered)
  }
}
