/*
 * Keeps a process-wide registry of listeners for cached-model and synchronized-model events, plus
 * a flag that holds back final synchronization. Each registration or pause is tied to an rd
 * Lifetime: termination removes the listener or clears the flag. The list is guarded by its own
 * monitor, and fireEvents dispatches on the dispatch thread over a copy of it.
 */
package com.jetbrains.rider.projectView.workspace.impl

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import org.jetbrains.annotations.TestOnly

/**
 * Internal interface to hooks for different events during load
 */
@TestOnly
object WorkspaceGlobalListener {
    private val logger = Logger.getInstance(WorkspaceGlobalListener::class.java)

    private val globalListeners = mutableListOf<Listener>()

    interface Listener {
        /**
         * Initial cache is processing
         */
        fun cachedModelReady(project: Project) {}

        /**
         * Cached model is reconciled with real model
         */
        fun syncModelReady(project: Project) {}
    }

    fun registerGlobalListener(lifetime: Lifetime, listener: Listener) {
        synchronized(globalListeners) {
            globalListeners.add(listener)
        }
        // The listener stays registered only as long as the lifetime is alive.
        lifetime.onTermination { removeListener(listener) }
    }

    var syncProhibited = false
        private set

    fun pauseFinalSynchronization(lifetime: Lifetime) {
        syncProhibited = true
        lifetime.onTermination { allowSync() }
    }

    fun fireEvents(action: Listener.() -> Unit) {
        application.assertIsDispatchThread()

        // Copying the list lets listeners register or unregister during dispatch, and the lock is
        // not held while listeners run.
        val listeners = synchronized(globalListeners) {
            globalListeners.toList()
        }

        listeners.forEach {
            // A failing listener is logged so the remaining listeners still receive the event.
            try {
                action(it)
            }
            catch (e: ProcessCanceledException) {
                throw e
            }
            catch (e: Throwable) {
                logger.error(e)
            }
        }
    }

    private fun removeListener(listener: Listener) {
        synchronized(globalListeners) { globalListeners.remove(listener) }
    }

    private fun allowSync() {
        syncProhibited = false
    }
}
