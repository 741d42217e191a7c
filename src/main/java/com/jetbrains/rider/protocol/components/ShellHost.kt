/*
 * Holds per-session state for the shell host: access to the protocol model, the time the shell
 * took to load, and a flag that marks a manual cache invalidation. RdShellModelListener writes
 * shellLoadedTimeMsFlow once the model is initialized, and isReady is a view of it that turns true
 * once a time is stored. requestShutdown and invalidateCaches log the request and then set the
 * matching model property.
 */
package com.jetbrains.rider.protocol.components

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rdclient.client.getProtocol
import com.jetbrains.rider.model.RdShellModel
import com.jetbrains.rider.model.rdShellModel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ShellHost(val session: ClientAppSession) {
    companion object {
        fun getInstance(session: ClientAppSession) = session.service<ShellHost>()
    }

    val model: RdShellModel
        get() = session.getProtocol().rdShellModel
    val shellLoadedTimeMsFlow = MutableStateFlow<Long?>(null)
    /**
     * Keeps no state of its own: value and collect both recompute from shellLoadedTimeMsFlow, so
     * the two never disagree.
     */
    val isReady: StateFlow<Boolean> = object : StateFlow<Boolean> {
        override val value: Boolean
            get() = hasLoadedTime(shellLoadedTimeMsFlow.value)

        override val replayCache: List<Boolean>
            get() = listOf(value)

        override suspend fun collect(collector: FlowCollector<Boolean>): Nothing {
            shellLoadedTimeMsFlow.collect { collector.emit(hasLoadedTime(it)) }
        }

        private fun hasLoadedTime(value: Long?) = value != null
    }

    var manualInvalidateCaches = false

    fun requestShutdown() {
        Logger.getInstance("${ShellHost::class.java.name}#${(session as ClientSession).name}")
            .info("Request to shutdown host process ${session.getProtocol().name}")
        model.shutdownRequest.set(true)
    }

    fun invalidateCaches() {
        Logger.getInstance("${"${ShellHost::class.java.name}#${(session as ClientSession).name}".orEmpty()}")
            .info("Request invalidate caches for host process ${session.getProtocol().name}")
        // Throws IllegalArgumentException if invoked while an earlier call is still inside the try
        // block.
        require(!manualInvalidateCaches)
        try {
            manualInvalidateCaches = true
            // A handler that runs during this set sees the flag and skips the corruption
            // notification.
            model.cachesCorrupted.set(true)
        }
        finally {
            // Reset in finally, so a throwing set cannot leave later corruption signals silenced.
            manualInvalidateCaches = false
        }
    }
}
