/*
 * Provides the session and ticket loggers, plus helpers that build debug messages lazily so no
 * string work happens while debug logging is off. logTimedAction wraps an action and logs how long
 * it ran, whether it finished or was cancelled.
 */
@file:JvmName("RdDotnetGotoSessionKt")

package com.jetbrains.rider.globalNavigation

import com.intellij.openapi.diagnostic.Logger
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

internal val SESSION_LOG = Logger.getInstance(RdDotnetGotoSession::class.java)

internal val TICKET_LOG = Logger.getInstance(TicketDisposable::class.java)


private inline fun <T> logTimedAction(
  messageOpen: () -> String,
  messageCancelledElapsed: (Long) -> String,
  messageDoneElapsed: (Long) -> String,
  action: () -> T,
): T {
  if (!SESSION_LOG.isDebugEnabled) {
    return action()
  }

  if (SESSION_LOG.isDebugEnabled) {
    SESSION_LOG.debug(messageOpen())
  }

  // A monotonic mark keeps elapsed milliseconds unaffected by wall-clock changes.
  val mark = TimeSource.Monotonic.markNow()
  val result = try {
    action()
  }
  catch (e: CancellationException) {
    if (SESSION_LOG.isDebugEnabled) {
      SESSION_LOG.debug(messageCancelledElapsed(mark.elapsedNow().inWholeMilliseconds))
    }
    throw e
  }
  if (SESSION_LOG.isDebugEnabled) {
    SESSION_LOG.debug(messageDoneElapsed(mark.elapsedNow().inWholeMilliseconds))
  }
  return result
}

/** Logs the lazily built message when debug logging is on. */
internal inline fun Logger.debugIfEnabled(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
