/*
 * Registers a handler for the model's file-nesting sync call when the root extension is created.
 * The handler runs on the Default coroutine dispatcher and does nothing with the call.
 */
package com.jetbrains.rider.protocol.stub

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.protocol.RootExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.asRdScheduler
import com.jetbrains.rider.model.ProjectModelShellModel
import kotlinx.coroutines.Dispatchers

internal class FileNestingStubListener : RootExtListener<ProjectModelShellModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientAppSession, model: ProjectModelShellModel) {
        // The handler is bound for the extension's whole life and is not tied to the given
        // lifetime.
        model.syncFileNestingRules.set(handlerScheduler = Dispatchers.Default.asRdScheduler) {
            handleSyncDone(it)
        }
    }

    private fun handleSyncDone(unit: Unit) {
        // No-op
    }
}
