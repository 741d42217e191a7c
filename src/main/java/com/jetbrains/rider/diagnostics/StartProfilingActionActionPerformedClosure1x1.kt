/*
 * Coroutine body that adds a stop-profiling action to the backend profiling group and keeps it
 * there until a shared CompletableDeferred is completed. The deferred is given to
 * RiderStopProfilingAction, the coroutine suspends on it, and cleanup runs afterwards.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.ex.ActionManagerEx
import com.jetbrains.rdclient.actions.addActionToGroup
import com.jetbrains.rdclient.actions.removeActionFromGroup
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

internal class StartProfilingActionActionPerformedClosure1x1 : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val actionManager = ActionManagerEx.getInstanceEx()
        val popupId = "RiderStopProfiling"
        val theGroup = "RiderBackendProfiling"
        val result = CompletableDeferred<Unit>()

        actionManager.registerAction(popupId, RiderStopProfilingAction(result))
        addActionToGroup(theGroup, popupId, actionManager.asActionRuntimeRegistrar())

        try {
            // Suspends until the deferred completes. Cancelling the scope also ends the wait, with
            // an exception.
            result.join()
        } finally {
            // Runs in finally, so the action is removed even when the wait is cancelled. It leaves
            // the group before its id is unregistered.
            removeActionFromGroup(theGroup, popupId, actionManager.asActionRuntimeRegistrar())
            actionManager.unregisterAction(popupId)
        }
    }
}
