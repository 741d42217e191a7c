package com.jetbrains.rider.daemon

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.framework.util.setSuspend
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.model.RiderDaemonSynchronizationModel

/** Answers the backend's wait for highlighters to be shown in the session's documents and editors. */
class RiderDaemonSynchronizationModelListener : SolutionExtListener<RiderDaemonSynchronizationModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: RiderDaemonSynchronizationModel) {
        model.ensureHighlightersAreProcessed.setSuspend(handler = RiderDaemonSynchronizationModelListenerExtensionCreatedClosure(session))
    }
}
