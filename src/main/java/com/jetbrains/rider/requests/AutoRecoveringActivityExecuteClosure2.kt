/*
 * Keeps a recovery routine running while a registry flag is on. The flag's current value seeds a
 * state flow, which is handed to a listener registered for the given scope. Each time the flow is
 * true, a subscription to frontend async request events feeds a one-slot trigger, and its
 * debounced signals call recoverIfNeeded.
 */
package com.jetbrains.rider.requests

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.registry.RegistryValue
import com.intellij.util.application
import com.jetbrains.rdclient.requests.FrontendAsyncRequestExecutor
import com.jetbrains.rdclient.requests.FrontendAsyncRequestListener
import java.lang.invoke.MethodHandles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlin.time.Duration.Companion.milliseconds

// While the registry flag is on, runs recovery (debounced) each time a frontend async request event arrives.
internal class AutoRecoveringActivityExecuteClosure2(
    private val enabledRegistry: RegistryValue,
    private val activity: AutoRecoveringActivity,
    private val executor: FrontendAsyncRequestExecutor,
    private val session: ClientAppSession,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Seeding with the current value lets collection start at once without waiting for a
        // change.
        val stateFlow = MutableStateFlow(enabledRegistry.asBoolean())

        enabledRegistry.addListener(AutoRecoveringActivityExecuteClosure2x1(stateFlow), scope)

        // collectLatest cancels the previous block when a new value arrives, so a false value
        // tears down the subscription scope.
        stateFlow.collectLatest { enabled ->
            if (!enabled) return@collectLatest

            coroutineScope {
                // Capacity 1 with DROP_OLDEST means tryEmit never fails, and a burst of events
                // collapses into one pending signal.
                val trigger = MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
                // The connection is bound to this scope, so it goes away when the flag turns off.
                application.messageBus.connect(this@coroutineScope).subscribe(FrontendAsyncRequestListener.TOPIC, AutoRecoveringActivityExecuteClosure2x2x1x1(trigger))

                // This first emission schedules one recovery check right after enabling, even if
                // no request event ever arrives.
                trigger.tryEmit(Unit)

                // Recovery runs only after 300 ms without new signals, and a newer signal cancels
                // a recovery still in progress.
                trigger.debounce(300.milliseconds).collectLatest {
                    // Failures are logged instead of rethrown, so one failed recovery does not end
                    // the collection loop.
                    runCatching { activity.recoverIfNeeded(executor, session) }.getOrLogException(Logger.getInstance(MethodHandles.lookup().lookupClass()))
                }
            }
        }
    }
}
