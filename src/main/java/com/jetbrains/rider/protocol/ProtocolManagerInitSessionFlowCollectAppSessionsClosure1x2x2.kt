/*
 * Publishes each non-null project session of an app session to the listener, with a lifetime that
 * lasts until this block is cancelled.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.util.threading.coroutines.withLifetime
import com.jetbrains.rdclient.connection.ClientSessionListener
import kotlinx.coroutines.awaitCancellation

internal class ProtocolManagerInitSessionFlowCollectAppSessionsClosure1x2x2(
  private val appSession: ClientAppSession,
  private val publisher: ClientSessionListener,
) : suspend (ClientProjectSession?) -> Unit {
  override suspend fun invoke(session: ClientProjectSession?) {
    // A null value means the project session was cleared, and nothing is published for it.
    if (session == null) {
      return
    }

    assert(appSession.projectSessionFlow.value != null)

    // awaitCancellation keeps the lifetime open until collectLatest moves to the next value or the
    // collection stops.
    withLifetime {
      publisher.projectSessionInitialized(it, session)
      awaitCancellation()
    }
  }
}
