/*
 * Suspends a coroutine until the backend answers a sync impulse sent over the rd protocol, then
 * sends a structured log with the elapsed time. The project, protocol host and client session
 * overloads each resolve down to the IProtocol overload, which does the work. Failures are logged
 * as cancelled or as exceptions and then rethrown.
 */
package com.jetbrains.rider.services

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.contextModality
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.platform.diagnostics.getFullKey
import com.jetbrains.rd.platform.diagnostics.sendStructuredLog
import com.jetbrains.rd.util.threading.SynchronousScheduler
import com.jetbrains.rdclient.client.protocol
import com.jetbrains.rider.model.SyncImpulseArgs
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.protocolHost
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext

object RiderBackendWaiter {
  private val logger: Logger = Logger.getInstance(RiderBackendWaiter::class.java)

  suspend fun waitBackendSuspending(
    project: Project,
    args: SyncImpulseArgs? = null,
    log: ((String) -> Unit)? = null,
  ) {
    waitBackendSuspending(project.protocolHost, args, log)
  }

  suspend fun waitBackendSuspending(
    host: IProtocolHost,
    args: SyncImpulseArgs? = null,
    log: ((String) -> Unit)? = null,
  ) {
    waitBackendSuspending(host.session, args, log)
  }

  suspend fun waitBackendSuspending(
    session: ClientAppSession,
    args: SyncImpulseArgs? = null,
    log: ((String) -> Unit)? = null,
  ) {
    waitBackendSuspending(session.protocol, args, log)
  }

  suspend fun waitBackendSuspending(
    protocol: IProtocol,
    args: SyncImpulseArgs? = null,
    log: ((String) -> Unit)? = null,
  ) {
    // Returns at once when the backend is disabled, so nothing is sent, timed or logged.
    if (ProtocolManager.isResharperBackendDisabled()) {
      return
    }

    val key = "waitBackend"
    // Timing starts before the impulse is sent, so it covers the whole round trip. Elapsed
    // nanoseconds are divided by 1e6 and truncated: 2,500,000 ns gives 2ms.
    val start = System.nanoTime()
    try {
      log?.invoke("WaitBackend: syncImpulse sending")

      val modality = coroutineContext.contextModality()
      // Inside a modality that dominates non-modal, SynchronousScheduler is passed. Otherwise null
      // is passed and startSuspending picks the scheduler.
      val scheduler =
        if (modality != null && modality.dominates(ModalityState.nonModal())) SynchronousScheduler else null
      // When no args are given, SyncImpulseArgs(false) is used.
      protocol.rdShellModel.syncImpulse.startSuspending(args ?: SyncImpulseArgs(false), scheduler)

      log?.invoke("WaitBackend: syncImpulse completed")
    } catch (e: Throwable) {
      // Both cancellation types are tagged Cancelled. Any other throwable is tagged Exception.
      val kind = if (e is ProcessCanceledException || e is CancellationException) "Cancelled" else "Exception"
      logger.sendStructuredLog(
        "<" + kind + "> \"" + getFullKey(key) + "\" " + "" + " time=" +
        ((System.nanoTime() - start) / 1e6).toLong() + "ms\u200b\u200c\u200b"
      )
      // Rethrown so callers still see the cancellation or failure.
      throw e
    }
    // Reached only when the impulse completed without throwing.
    logger.sendStructuredLog(
      "<Measured> \"" + getFullKey(key) + "\" " + "" + " time=" +
      ((System.nanoTime() - start) / 1e6).toLong() + "ms\u200b\u200c\u200b"
    )
  }
}
