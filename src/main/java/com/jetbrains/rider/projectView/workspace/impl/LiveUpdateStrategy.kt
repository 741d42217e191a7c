/*
 * Collects project-model updates, ready callbacks and entity refresh ids under one lock and
 * applies them in debounced batches on a coroutine launched in the given scope. Each enqueue
 * method adds to its pending list and, unless the cookie is set, emits a 100 ms delay into a
 * one-slot flow. Because collectLatest restarts its block on every emission, a burst of calls
 * collapses into one run that starts after the last delay. After the delay the collector skips the
 * run if the cookie is held; otherwise it calls performUpdate, which takes and clears the pending
 * state under the lock and applies it as one batch.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.MutableEntityStorage
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Performs project model updates while the solution is opened
 */
internal class LiveUpdateStrategy(private val project: Project, coroutineScope: CoroutineScope) : UpdateStrategy {
    /**
     * Guards every mutable field below; the collector also takes it to read updateCookie.
     */
    internal val stateLock = Any()

    private val updateQueue = mutableListOf<Pair<Operation, MutableEntityStorage.() -> Unit>>()
    private val actionsOnReady = mutableListOf<() -> Unit>()
    /**
     * A set, so repeated refresh requests for the same id are applied once per batch.
     */
    private val refreshEntities = hashSetOf<Int>()
    /**
     * While true, scheduleUpdate emits nothing and the collector skips its run, so pending work
     * piles up until the cookie is cleared.
     */
    internal var updateCookie = false
    private var updatingNow = false

    private val profiler = OperationProfiler()

    // Each request carries the delay in milliseconds before the update starts; only the latest request is kept
    private val updateRequests = MutableSharedFlow<Long>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    init {
        coroutineScope.launch {
            // A new request cancels the block that is still waiting in delay, so the wait restarts
            // from the newest request's delay.
            updateRequests.collectLatest {
                delay(it)
                val cookieHeld = synchronized(stateLock) {
                    updateCookie
                }
                // Pending work stays queued; a later updateCookie(false) schedules another run.
                if (cookieHeld) return@collectLatest
                // NonCancellable keeps a newer request from aborting the update once performUpdate
                // has taken and cleared the pending state.
                withContext(NonCancellable, LiveUpdateStrategyClosure1x1x2x1(this@LiveUpdateStrategy))
            }
        }
    }

    val performUpdateTotalTime = AtomicLong(0)

    override val isReady: Boolean
        get() = synchronized(stateLock) {
            !updateCookie && !updatingNow &&
                updateQueue.isEmpty() && actionsOnReady.isEmpty() && refreshEntities.isEmpty()
        }

    override fun refresh(id: Int?) {
        synchronized(stateLock) {
            // A null id is stored as 0.
            refreshEntities.add(id ?: 0)
            scheduleUpdate()
        }
    }

    override fun updateCookie(cookie: Boolean) {
        // "Start update if needed"
        synchronized(stateLock) {
            // Setting true only blocks future runs; setting false also schedules a run, so work
            // queued while the cookie was held gets applied.
            updateCookie = cookie

            scheduleUpdate()
        }
    }

    override fun updateProjectModel(op: Operation, updater: MutableEntityStorage.() -> Unit) {
        // use 100 ms debounce if there is no bulk operation
        synchronized(stateLock) {
            updateQueue.add(op to updater)
            scheduleUpdate()
        }
    }

    override fun doWhenReady(action: () -> Unit) {
        // use 100 ms debounce if there is no bulk operation
        synchronized(stateLock) {
            actionsOnReady.add(action)
            scheduleUpdate()
        }
    }

    override fun processEventsIfPossible() {
        // Emits a zero delay without checking the cookie here; the collector still skips the run
        // if the cookie is held.
        check(updateRequests.tryEmit(0))
    }

    override fun dump(): String {
        synchronized(stateLock) {
            return "LiveUpdateStrategy: updateCookie=$updateCookie updatingNow=$updatingNow " +
                "updateQueue=${updateQueue.size} actionsOnReady=${actionsOnReady.size} refreshEntities=$refreshEntities"
        }
    }

    override fun dumpStats(): String = profiler.dumpStats()

    private fun scheduleUpdate() {
        if (updateCookie) {
            return
        }

        // Example: three updateProjectModel calls 30 ms apart each restart the 100 ms wait, giving
        // one run about 100 ms after the third call.
        check(updateRequests.tryEmit(100))
    }

    internal suspend fun performUpdate() {
        val beforeUpdate = System.nanoTime()
        LOG.trace("LiveUpdateStrategy.performUpdate")
        val updateQueue: List<Pair<Operation, MutableEntityStorage.() -> Unit>>
        val actionsOnReady: List<() -> Unit>
        val refreshEntities: HashSet<Int>

        // Calls made during the update go into the emptied lists and are handled by the next run.
        synchronized(stateLock) {
            this.updatingNow = true

            updateQueue = this.updateQueue.toList()
            this.updateQueue.clear()

            actionsOnReady = this.actionsOnReady.toList()
            this.actionsOnReady.clear()

            refreshEntities = this.refreshEntities.toHashSet()
            this.refreshEntities.clear()
        }

        try {
            performUpdateOn(project, updateQueue, actionsOnReady, refreshEntities, profiler)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LOG.error(e)
        } finally {
            synchronized(stateLock) {
                this.updatingNow = false
            }
            val afterUpdate = System.nanoTime()
            // Accumulates over all runs since construction.
            performUpdateTotalTime.getAndAdd(afterUpdate - beforeUpdate)
            LOG.info("performUpdate finished in ${(afterUpdate - beforeUpdate).toMillis()} ms, total time ${performUpdateTotalTime.get().toMillis()} ms")
        }
    }
}
