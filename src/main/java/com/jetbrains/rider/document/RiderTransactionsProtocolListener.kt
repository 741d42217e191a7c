/*
 * Logs the start and end of each transaction commit announced through the document operation
 * model, and pumps the protocol queue between the two log lines. extensionCreated subscribes to
 * committingTransaction only when the patch engine is off. Each non-null transaction name then
 * runs logTransactionCommit on the protocol dispatcher thread, bounded by that value's lifetime.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.ide.model.RiderProjectDocumentOperationModel
import com.jetbrains.rd.platform.protocol.asRdDispatcher
import com.jetbrains.rd.platform.protocol.pumpProtocolQueue
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rdclient.patches.isPatchEngineEnabled

class RiderTransactionsProtocolListener : SolutionExtListener<RiderProjectDocumentOperationModel> {
    companion object {
        private val logger = Logger.getInstance(RiderTransactionsProtocolListener::class.java)

        private fun logTransactionCommit(session: ClientProjectSession, lt: Lifetime, transactionName: String) {
            // Pumping is only allowed on the protocol scheduler's own dispatcher thread, so this
            // asserts that first.
            session.getProtocol().scheduler.asRdDispatcher.assertThread()
            logger.debug(">>> Start transaction $transactionName committing...")
            // lt is the lifetime that viewNotNull gives to the current non-null name, so queue
            // pumping is tied to this one transaction.
            session.getProtocol().scheduler.asRdDispatcher.pumpProtocolQueue(lt)
            logger.debug("<<< End transaction $transactionName committing...")
        }
    }

    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RiderProjectDocumentOperationModel) {
        // With the patch engine enabled, nothing is subscribed and commits are neither logged nor
        // pumped.
        if (isPatchEngineEnabled()) return

        model.committingTransaction.viewNotNull(lifetime) { lt, transactionName -> logTransactionCommit(session, lt, transactionName) }
    }
}
