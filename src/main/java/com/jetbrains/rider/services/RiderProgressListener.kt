/*
 * Watches the backend's list of background tasks for each client session and, for each task added,
 * starts a coroutine on the UI dispatcher that mirrors the task into IDE progress. The view
 * callback passes each task and its own lifetime to onBackgroundTask, which returns early under
 * unit tests, in a headless environment or when the registry flag is off.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.application
import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.ide.model.BackgroundTask.BackgroundTasksModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal val progressListenerLogger = Logger.getInstance(RiderProgressListener::class.java)

internal class RiderProgressListener : SolutionExtListener<BackgroundTasksModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: BackgroundTasksModel) {
        if (progressListenerLogger.isTraceEnabled) progressListenerLogger.trace("Viewing backend progress tasks")

        // The view callback gets a separate lifetime for each task, so work tied to taskLt stops
        // for that task alone.
        model.tasks.view(lifetime) { taskLt, i, task ->
            onBackgroundTask(session, taskLt, i, task)
        }
    }
}

private fun onBackgroundTask(session: ClientProjectSession, taskLt: Lifetime, i: Int, model: BackgroundTaskModel) {
    if (application.run { isUnitTestMode || isHeadlessEnvironment }) return
    if (!Registry.`is`("rhizome.progress")) return

    if (progressListenerLogger.isTraceEnabled) progressListenerLogger.trace("Launching coroutine for task id=$i: ${model.title}")
    // Launching in the task lifetime's scope makes the coroutine's cancellation follow that
    // lifetime, which is what ends the closure's wait.
    taskLt.coroutineScope.launch(Dispatchers.EDT, block = RiderProgressListenerExtensionCreatedClosure2x2x1(model, taskLt, i))
}
