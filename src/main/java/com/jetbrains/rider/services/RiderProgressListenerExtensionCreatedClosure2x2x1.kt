/*
 * Forms the body of the per-task coroutine: it feeds the backend task's header, description and
 * progress into the reporter of the current progress step, then waits until cancelled and reports
 * that back to the backend.
 */
package com.jetbrains.rider.services

import com.intellij.platform.util.progress.internalCurrentStepAsRaw
import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import java.util.concurrent.CancellationException

// Mirrors the backend task state into the current progress step until the step is cancelled
internal class RiderProgressListenerExtensionCreatedClosure2x2x1(
    private val model: BackgroundTaskModel,
    private val taskLt: Lifetime,
    private val id: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // use closes the step handle on every exit, including the cancellation that normally ends
        // this block.
        internalCurrentStepAsRaw().use { handle ->
            with(handle.reporter)  {
                model.header.adviseNotNull(taskLt) { text(it) }
                model.description.adviseNotNull(taskLt) { details(it) }
                // Out-of-range values are clamped, so 1.3 reports 1.0 and -0.2 reports 0.0.
                model.progress.adviseNotNull(taskLt) { fraction(it.coerceIn(0.0, 1.0)) }
                // True clears the fraction to show indeterminate progress; false changes nothing
                // until the next progress value sets a fraction.
                model.isIndeterminate.adviseNotNull(taskLt) { if (it) fraction(null) }

                if (progressListenerLogger.isTraceEnabled) progressListenerLogger.trace("Awaiting cancellation for task id=$id: ${model.title}")
                try {
                    // Suspends with no normal return, so cancellation is the only way out of this
                    // block.
                    awaitCancellation()
                }
                catch (e: CancellationException) {
                    // Marks the task as cancelled on the model so the backend side can see it.
                    model.isCancelled.set(true)
                    if (progressListenerLogger.isTraceEnabled) progressListenerLogger.trace("Progress id=$id$, title='${model.title}' cancelled ")

                    // Rethrowing keeps the coroutine in the cancelled state rather than letting it
                    // complete normally.
                    throw e
                }
            }
        }
    }
}
