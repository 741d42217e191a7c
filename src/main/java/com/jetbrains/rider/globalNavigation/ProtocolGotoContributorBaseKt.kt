@file:JvmName("ProtocolGotoContributorBaseKt")

package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import kotlin.time.TimeSource

internal val LOG: Logger = logger<ProtocolGotoContributorBase>()

// Runs the action and, when debug logging is enabled, logs its start and elapsed time
internal inline fun <T> logTimed(messageOpen: () -> String,
                                 messageDoneElapsed: (Long) -> String,
                                 action: () -> T): T {
    // With debug off, the action runs untimed and neither message lambda is evaluated.
    if (!LOG.isDebugEnabled) return action()


    LOG.debug(messageOpen())
    // A monotonic mark keeps the elapsed milliseconds unaffected by wall-clock changes.
    val elapsedTimeSource = TimeSource.Monotonic.markNow()
    val result = action()
    LOG.debug(messageDoneElapsed(elapsedTimeSource.elapsedNow().inWholeMilliseconds))
    return result
}
