/*
 * Implements a suspending callback that takes a coroutine scope and a lifetime. It first
 * suppresses uninterpretable document changes for that lifetime, then suspends until a project
 * session arrives and its document operation model reports ready.
 */
package com.jetbrains.rider.document

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.ide.model.getRiderProjectDocumentOperationModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.nextTrueValue
import com.jetbrains.rdclient.client.getProtocolModel
import com.jetbrains.rider.protocol.projectSessionFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Suppresses uninterpretable document changes for the given lifetime and waits until the project document model is ready.
internal class RiderDocumentHostAddSuppressRulesClosure1x1(
    private val suppressor: FrontendDocumentSuppressor,
    private val session: ClientAppSession
) : suspend (CoroutineScope, Lifetime) -> Unit {

    override suspend fun invoke(scope: CoroutineScope, lifetime: Lifetime) {
        // This runs before any suspension, so suppression already applies while the callback
        // waits.
        suppressor.suppressSendDocumentChanges(lifetime, DocumentSuppressionKind.Uninterpretable)
        // The !! throws if the matching flow value is null.
        val projectSession = session.projectSessionFlow.first(RiderDocumentHostAddSuppressRulesIsReadyClosure1x1x1())!!
        // Suspends until isReady becomes true.
        projectSession.getProtocolModel().getRiderProjectDocumentOperationModel().isReady.nextTrueValue()
    }
}
