/*
 * Records the moment each frontend async request is submitted and fires it, with the request id,
 * on the session's rider request-response model as a queued-on-frontend event.
 */
package com.jetbrains.rider.completion.patchEngine

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.RdResponse
import com.jetbrains.rd.ide.model.documentsOperationModel
import com.jetbrains.rd.ide.model.requestResponseModel
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.requests.FrontendAsyncRequest
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import com.jetbrains.rider.model.RequestQueuedOnFrontendArg
import com.jetbrains.rider.model.riderRequestResponseModelModel
import java.time.Clock
import java.time.Instant

class RiderPatchEngineRequestsListener : FrontendAsyncRequestListener {
    override fun requestSubmitted(session: ClientAppSession, request: FrontendAsyncRequest) {
        // Wall-clock time in epoch milliseconds, read before the event is built so it marks
        // submission rather than delivery.
        val submittedAt = Instant.now(Clock.systemUTC()).toEpochMilli()
        // The request id travels with the timestamp so the two stay paired for whoever handles the
        // event.
        session.getProtocol().documentsOperationModel.requestResponseModel.riderRequestResponseModelModel
            .requestQueuedOnFrontend.fire(RequestQueuedOnFrontendArg(request.id, submittedAt))
    }

    override fun requestCompleted(session: ClientAppSession, request: FrontendAsyncRequest, response: RdResponse) {
    }
}
