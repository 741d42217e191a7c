/*
 * Mirrors backend progress in the frontend and publishes frontend progress to the backend, both
 * through the project protocol's globalProgressModel. In the backend-to-frontend direction, each
 * non-null item in progressState starts a modal progress on the EDT, bound to that model until the
 * item's view lifetime ends. That run is bracketed by taskStarted and taskFinished on the message
 * bus. In the frontend-to-backend direction, runWithSupplyingProgressToBackend puts a new model
 * into currentFrontendProgress for the duration of an action. All of this is scoped to
 * serviceLifetime.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.util.application
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rd.util.reactive.setValue
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rider.model.RdCancelableProgress
import com.jetbrains.rider.model.globalProgressModel
import com.jetbrains.rider.protocol.protocol
import java.util.concurrent.CancellationException

/**
 * Project-level service; the init block subscribes as soon as the service is created, so backend
 * progress is only mirrored once something has requested the instance.
 */
class RiderGlobalProgressHost(val project: Project) : LifetimedService() {
    companion object {
        internal val LOG = logger<RiderGlobalProgressHost>()

        fun getInstance(project: Project): RiderGlobalProgressHost = project.service()
    }

    init {
        // rd gives each non-null item its own lifetime lt; the first component of the pair is
        // ignored and only the progress model is shown.
        project.protocol.globalProgressModel.progressState.viewNotNull(serviceLifetime) {
            lt, (_, progress) -> runProgressTask(lt, progress)
        }
    }

    private fun runProgressTask(lifetime: Lifetime, progress: RdCancelableProgress) {
        try {
            // The modal dialog and the listener calls need the EDT; a call from another thread
            // fails here and goes through the catch below as a non-cancellation error.
            application.assertIsDispatchThread()

            project.messageBus.syncPublisher(RiderGlobalBackendProgressListener.TOPIC).taskStarted(progress)

            // The call does not return until the lifetime terminates or the dialog is cancelled,
            // so taskFinished(progress, false) is published only after the backend progress has
            // ended.
            showModalProgress(project, lifetime, progress.taskName, isCancelable = progress.isCancelable) { progressSink ->
                bindProgress(lifetime, progress, progressSink)
            }

            project.messageBus.syncPublisher(RiderGlobalBackendProgressListener.TOPIC).taskFinished(progress, false)
        }
        catch (exc: Throwable) {
            // Cancellation is expected, for example when the user presses cancel, so it is logged
            // at trace level only; other errors get a warning naming just the exception class.
            when(exc)
            {
                is CancellationException, is ProcessCanceledException -> {
                    if (LOG.isTraceEnabled) {
                        LOG.trace("Progress task ${progress.taskName} was cancelled")
                    }
                }
                else -> {
                    LOG.warn("Progress task ${progress.taskName} was interrupted by exception ${exc::class.java}")
                }
            }
            // Firing cancel tells the backend that the frontend stopped showing the task;
            // listeners then get wasCancelled = true for both cancellations and failures.
            progress.cancel.fire()

            project.messageBus.syncPublisher(RiderGlobalBackendProgressListener.TOPIC).taskFinished(progress, true)

            // Cancellations end here quietly; any other exception is rethrown only after the
            // backend and listeners have been notified.
            when(exc)
            {
                is CancellationException, is ProcessCanceledException -> {}
                else -> throw exc
            }
        }
    }

    /**
     * Publishes a frontend progress model for the duration of [action].
     * @param title progress title
     * @param isCancelable is operation cancellable
     * @param action computation that receives the progress lifetime and model
     */
    internal fun <T> runWithSupplyingProgressToBackend(@NlsContexts.ProgressTitle title: String, isCancelable: Boolean, action: (Lifetime, RdCancelableProgress) -> T): T {
        val globalProgressModel = project.protocol.globalProgressModel
        // Kotlin assert runs only with JVM assertions enabled. It guards against a frontend and a
        // backend model being active at the same time.
        assert(globalProgressModel.currentFrontendProgress.value == null) { "Frontend progress model already exists" }
        assert(globalProgressModel.progressState.isEmpty()) { "Backend progress model already exists" }

        val progress = RdCancelableProgress(title, isCancelable)

        // The nested lifetime bounds both the published model and the lifetime passed to action.
        // Terminating it in finally ends them whether action returns or throws.
        val lifetimeDef = serviceLifetime.createNested()
        try
        {
            val lifetime = lifetimeDef.lifetime
            globalProgressModel.currentFrontendProgress.setValue(lifetime, progress)

            return action(lifetime, progress)
        }
        finally {
            lifetimeDef.terminate()
        }
    }

    /**
     * Both methods have empty default bodies, so a subscriber implements only what it needs.
     */
    interface RiderGlobalBackendProgressListener {
        companion object {
            /**
             * JvmField exposes TOPIC as a plain static field for Java callers.
             */
            @JvmField
            val TOPIC = Topic(RiderGlobalBackendProgressListener::class.java)
        }

        fun taskStarted(progressModel: RdCancelableProgress) {

        }

        /**
         * wasCancelled is true whenever runProgressTask ended through an exception, not only on
         * user cancellation.
         */
        fun taskFinished(progressModel: RdCancelableProgress, wasCancelled: Boolean) {

        }
    }
}
