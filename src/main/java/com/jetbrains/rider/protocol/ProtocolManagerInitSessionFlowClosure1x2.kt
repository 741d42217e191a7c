/*
 * Acts as a flow collector that hands each emitted app session, with the stored listener, to
 * collectAppSessions.
 */
package com.jetbrains.rider.protocol

import com.jetbrains.rider.protocol.ProtocolManager.Companion.collectAppSessions

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.connection.ClientSessionListener
import kotlinx.coroutines.flow.FlowCollector

/**
 * The listener is fixed at construction, and every collected session is published to it.
 */
internal class ProtocolManagerInitSessionFlowClosure1x2(val publisher: ClientSessionListener) : FlowCollector<ClientAppSession> {
  override suspend fun emit(appSession: ClientAppSession) {
    collectAppSessions(publisher, appSession)
  }
}
