/*
 * Runs workspace-model updates one at a time on a single named thread whose scheduler ends with
 * the updater's service lifetime. Execution order, activity and flush pass straight through, while
 * queue adds a lifetime check and failure handling.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.progress.ProcessCanceledException
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rd.util.threading.coroutines.withRdSchedulerContext

import java.util.concurrent.CancellationException

class WorkspaceModelUpdaterSchedulerClosure(private val updater: WorkspaceModelUpdater): IScheduler {
    private val scheduler: SingleThreadScheduler = SingleThreadScheduler(updater.serviceLifetime, "WorkspaceModelUpdater")
    /**
     * True when the scheduler's pending-task counter is zero.
     */
    val idle: Boolean get() = scheduler.tasksInQueue.get() == 0

    override val executionOrder: ExecutionOrder
        get() = scheduler.executionOrder

    override val isActive: Boolean
        get() = scheduler.isActive

    override fun flush() {
        scheduler.flush()
    }

    suspend fun flushSuspending() {
        // Each pass suspends until the empty block runs on the scheduler thread, and the check
        // repeats because tasks queued meanwhile keep the counter above zero.
        while (!idle) {
            // Hops onto the scheduler thread until its queue is drained
            withRdSchedulerContext(scheduler) { }
        }
    }

    override fun queue(action: () -> Unit) {
        // Actions arriving after the lifetime ends are dropped with a warning, not queued.
        if (updater.serviceLifetime.isNotAlive) {
            LOG.warn("Queue an action, but lifetime of the scheduler already terminated")
            return
        }

        runCatching {
            scheduler.queue(action)
        }.onFailure { ex ->
            if (ex is ProcessCanceledException ||
                ex is CancellationException) {
                // Cancellation is rethrown to the caller, while any other failure is only logged.
                throw ex
            }
            else {
                LOG.warn(null, ex)
            }
        }
    }
}
