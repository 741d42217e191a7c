/*
 * Runs the frontend's asynchronous request executor and the auto-recovering activity against a
 * backend model whose handlers each test replaces, and checks retry with a hint, recovery after
 * failure, and auto-recovery. Each test installs its handlers on the back side of the
 * request-response model before it starts any work. The test thread then polls with awaitTrue
 * until the expected side effect appears, because the requests and the activity run on
 * Dispatchers.Default. The auto-recovery tests turn a registry flag on and reset it in finally,
 * because a registry value outlives the test that set it.
 */
package com.jetbrains.rider.requests

import com.intellij.codeInsight.hint.HintManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rd.ide.model.RdFailureResponse
import com.jetbrains.rd.ide.model.RdFileDocumentId
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdRetryResponse
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchDocumentVersion
import com.jetbrains.rd.ide.model.RdPatchItemVersion
import com.jetbrains.rider.model.FrontendState
import com.jetbrains.rider.model.riderRequestResponseModelModel
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.editorActions.cwm.PhantomCallEditorActionRequest
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.RequestStatus
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.intellij.serviceContainer.ComponentManagerImpl
import org.junit.jupiter.api.Assertions.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** Waits up to 20 seconds for [condition]. */
internal fun awaitTrue(what: String, condition: () -> Boolean) {
  // The deadline is computed once and the condition is polled every 10 ms. A condition that turns
  // true is noticed at most about 10 ms late. On timeout, fail throws, so the loop never returns
  // normally.
  val end = System.currentTimeMillis() + 20_000
  while (!condition()) {
    if (System.currentTimeMillis() > end) fail<Unit>("timed out waiting for: $what")
    Thread.sleep(10)
  }
}

/** Requests of the patch engine answered by the backend's side of the request-response model. */
class PatchEngineRequestsTest : DocumentSyncTestBase() {
  /**
   * This is a getter, not a stored value, so each use reads the pair's current back-side model.
   * Handlers set through it answer the frontend's requests.
   */
  private val backModel get() = pair.back.documentsOperationModel.requestResponseModel

  /**
   * Opens Program.cs and tags the selected editor with a text control id built from the file's
   * path, index 0 and the editor-tab location. The request carries that same id. single() and !!
   * fail the test unless exactly one file is selected and it has a text editor.
   */
  private fun editorRequest(): PhantomCallEditorActionRequest {
    openFile("Program.cs")
    val manager = FileEditorManager.getInstance(project)
    val id = TextControlId(RdFileDocumentId(manager.selectedFiles.single().path), 0, TextControlLocation.EditorTab)
    manager.selectedTextEditor!!.putUserData(FrontendTextControlHost.textControlKey, id)
    return PhantomCallEditorActionRequest("NoSuchBackendAction", id, null)
  }

  /**
   * Launches the request on a fresh supervisor scope and does not wait for the returned Job. The
   * tests observe the outcome through request.status and the handlers' side effects.
   */
  private fun execute(request: PhantomCallEditorActionRequest) =
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { FrontendAsyncRequestExecutor.getInstance(session).executeRequest(request) }

  @Test
  fun `a request the backend is not ready for is asked again while its hint is up, and dropped once the hint is closed`() {
    val asked = AtomicInteger()
    // Every backend answer is a retry, and each ask is counted. Waiting for at least 3 asks shows
    // the frontend keeps re-sending while the request is pending.
    backModel.request.set { info -> asked.incrementAndGet(); RdRetryResponse(info.requestId, "REQUIREMENT_NOT_READY") }
    val request = editorRequest()
    execute(request)

    // Both conditions are polled together because the hint can appear before the repeated asks
    // arrive.
    awaitTrue("the hint and a repeated request") { HintManager.getInstance().hints.isNotEmpty() && asked.get() >= 3 }
    assertEquals("Getting the action ready... Press Esc or <a href=\"cancel\">cancel</a>", HintManager.getInstance().hints.single().text)
    assertEquals(RequestStatus.State.Pending, request.status.state)
    // Closing the hint stands for the user giving up. The test then expects the pending request to
    // end as Cancelled, not Failed.
    HintManager.getInstance().hideAllHints()
    awaitTrue("the request given up") { request.status.isCompleted }
    assertEquals(RequestStatus.State.Cancelled, request.status.state)
  }

  @Test
  fun `a request the backend fails makes the session send its editors' state to the backend`() {
    // A thread-safe list is used because the handler adds to it off the test thread while
    // awaitTrue reads it.
    val resets = CopyOnWriteArrayList<RdPatch>()
    // the session's text control host, whose editors the recovery re-sends
    (session as ComponentManagerImpl).registerService(FrontendTextControlHost::class.java.name, FrontendTextControlHost::class.java.name)
    backModel.resetEditorStates.set { patch -> resets.add(patch); Unit }
    // A failure answer, unlike a retry, is expected to end the request as Failed and to send one
    // reset with the editors' state. No edits were made, so that reset patch has no changes.
    backModel.request.set { info -> RdFailureResponse(info.requestId, "document versions differ") }
    val request = editorRequest()
    execute(request)

    awaitTrue("the front end's state sent") { resets.isNotEmpty() }
    assertEquals(RequestStatus.State.Failed, request.status.state)
    assertTrue(resets.single().changes.isEmpty())
  }

  @Test
  fun `with auto-recovery on, versions the backend finds different after the queue is flushed are sent back with the front end's state`() {
    // The registry value is global state. It is set here and cleared in finally so that later
    // tests start with auto-recovery off.
    val recover = Registry.get("rdclient.patch.engine.auto.recover.enabled")
    recover.setValue(true)
    (session as ComponentManagerImpl).registerService(FrontendTextControlHost::class.java.name, FrontendTextControlHost::class.java.name)
    val flushes = AtomicInteger()
    val applied = CopyOnWriteArrayList<FrontendState>()
    // One document version is reported as different. It is compared by equality with what arrives
    // at applyFrontendState, so only its round trip matters.
    val different = listOf<RdPatchItemVersion>(RdPatchDocumentVersion(RdDocumentVersion(3, 4), "", RdFileDocumentId("Program.cs")))
    // Each flush of the request queue reaches this handler as a request, and each is answered with
    // an empty patch and counted.
    backModel.request.set { info -> flushes.incrementAndGet(); RdSuccessResponse(info.requestId, RdPatch(emptyList())) }
    backModel.riderRequestResponseModelModel.getDifferentBackendVersions.set { _ -> different }
    backModel.riderRequestResponseModelModel.applyFrontendState.set { state -> applied.add(state); true }
    // The activity is launched on its own scope and cancelled in finally, so it does not keep
    // running after the test.
    val activity = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { AutoRecoveringActivity().execute(project) }
    try {
      awaitTrue("the front end's state sent") { applied.isNotEmpty() }
      assertTrue(flushes.get() >= 2) // the queue flushed before each comparison
      assertEquals(different, applied.first().differentVersions)
    }
    finally {
      activity.cancel()
      recover.setValue(false)
    }
  }

  @Test
  fun `with auto-recovery on and nothing typed, the recovery's own queue flush does not start it again`() {
    val recover = Registry.get("rdclient.patch.engine.auto.recover.enabled")
    recover.setValue(true)
    val flushes = AtomicInteger()
    val compared = AtomicInteger()
    backModel.request.set { info -> flushes.incrementAndGet(); RdSuccessResponse(info.requestId, RdPatch(emptyList())) }
    // Reporting no differences means no state is sent back. The counter shows how many comparisons
    // ran.
    backModel.riderRequestResponseModelModel.getDifferentBackendVersions.set { _ -> compared.incrementAndGet(); emptyList() }
    val activity = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch { AutoRecoveringActivity().execute(project) }
    try {
      awaitTrue("the first comparison") { compared.get() == 1 }
      // well past the recovery's 300 ms wait for quiet
      Thread.sleep(1500)
      // After the wait there is still exactly one flush and one comparison. This shows the
      // recovery's own flush was not taken as new typing that would start it again.
      assertEquals(1, flushes.get())
      assertEquals(1, compared.get())
    }
    finally {
      activity.cancel()
      recover.setValue(false)
    }
  }
}
