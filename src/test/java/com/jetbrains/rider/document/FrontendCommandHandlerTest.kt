/*
 * Checks when the front end keeps a command open on the backend's behalf. The backend's side of
 * the request-response model answers every request with the next queued list of patch items. Each
 * call to answer runs one apply-patch request through the front end's executor, then reads
 * RdCommandService.hasBackendCommand. The three requests run in order and share that service's
 * state, so a command started by one answer stays open until a later answer finishes it.
 */
package com.jetbrains.rider.document

import com.jetbrains.rd.ide.model.RdBackendCommand
import com.jetbrains.rd.ide.model.RdCommandItem
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorFinish
import com.jetbrains.rd.ide.model.RdPatchCommandDescriptorStart
import com.jetbrains.rd.ide.model.RdPatchItem
import com.jetbrains.rd.ide.model.RdSuccessResponse
import com.jetbrains.rd.ide.model.RdUnknownPatchItem
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.requests.FrontendApplyPatchRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.util.concurrent.ConcurrentLinkedQueue

class FrontendCommandHandlerTest : DocumentSyncTestBase() {
  @Test
  fun `a backend command around changes is started and finished, one with none between its ends is skipped`() {
    val service = RdCommandService.getInstance(session)
    val answers = ConcurrentLinkedQueue<List<RdPatchItem>>()
    // Each request takes the oldest queued list, so answer has to queue its items before it sends
    // the request that consumes them.
    pair.back.documentsOperationModel.requestResponseModel.request.set { RdSuccessResponse(it.requestId, RdPatch(answers.poll())) }
    // each answer of the backend to a request goes through the handlers the descriptor registers
    fun answer(vararg items: RdPatchItem): Boolean {
      answers.add(items.toList())
      // The request itself carries an empty patch, and only the backend's answer brings items.
      // runBlocking waits until that answer has been applied, so the flag read next already
      // reflects it.
      runBlocking { FrontendAsyncRequestExecutor.getInstance(session).executeRequest(FrontendApplyPatchRequest(FrontendAsyncRequest.emptyPatch, session, null)) }
      return service.hasBackendCommand
    }
    val start = RdCommandItem(RdPatchCommandDescriptorStart("Reformat", null, RdBackendCommand("r"), false))
    val finish = RdCommandItem(RdPatchCommandDescriptorFinish())
    // Arguments are evaluated left to right, so the calls run in order. A start followed by a
    // change opens a command (true). A start with a finish right after it and nothing between is
    // skipped, and the first command is still open (true). The lone finish then closes it (false).
    assertEquals(listOf(true, true, false), listOf(answer(start, RdUnknownPatchItem("x")), answer(start, finish), answer(finish)))
  }
}
