/*
 * Applies project-model updates to a standalone mutable storage and queues callbacks, while
 * reporting that it is not ready. Each update runs against initialBuilder and is timed by the
 * profiler. refresh, updateCookie and processEventsIfPossible do nothing.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.platform.workspace.storage.MutableEntityStorage
import com.intellij.util.application

// Until the strategy is ready, updates are applied to a standalone builder and actions are queued
internal class InitialUpdateStrategy : UpdateStrategy {
    val initialBuilder = MutableEntityStorage.create()
    val actionsOnReady: MutableList<() -> Unit> = ArrayList()

    private val profiler = OperationProfiler()

    /**
     * Fixed at false for this strategy.
     */
    override val isReady: Boolean = false

    override fun refresh(id: Int?) {}
    override fun updateCookie(cookie: Boolean) {}

    override fun updateProjectModel(op: Operation, updater: (MutableEntityStorage) -> Unit) {
        val start = System.nanoTime()
        updater(initialBuilder)
        // The elapsed time is in nanoseconds and covers only the updater; if the updater throws,
        // nothing is reported.
        profiler.report(op, System.nanoTime() - start)
    }

    override fun processEventsIfPossible() {}

    override fun doWhenReady(action: () -> Unit) {
        // Queuing is restricted to the dispatch thread, so the plain ArrayList is only changed
        // from one thread.
        application.assertIsDispatchThread()
        actionsOnReady.add(action)
    }

    override fun dump(): String = "InitialUpdateStrategy"
    override fun dumpStats(): String = profiler.dumpStats()
}
