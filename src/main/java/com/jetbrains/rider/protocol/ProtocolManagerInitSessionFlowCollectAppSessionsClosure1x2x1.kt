/*
 * Starts real message delivery on an app session's delayed wire. A failure during the start is
 * logged rather than propagated, so the coroutine that runs it ends normally.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.jetbrains.rdclient.client.protocol
import kotlinx.coroutines.CoroutineScope

internal class ProtocolManagerInitSessionFlowCollectAppSessionsClosure1x2x1(
  private val appSession: ClientAppSession,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The check only reports a wrong wire type, so the is-check below still guards the cast.
    val wire = appSession.protocol.wire
    wire.assertDelayedWire()
    if (wire is DelayedServerWire) {
      runCatching {
        wire.startRealDeliveringMessages()
      }.getOrLogException(Logger.getInstance(CoroutineScope::class.java))
    }
  }
}
