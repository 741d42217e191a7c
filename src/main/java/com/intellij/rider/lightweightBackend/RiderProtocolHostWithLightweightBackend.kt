/*
 * Protocol host that, when the lightweight backend is enabled, hands out a lightweight-backend
 * listener manager for protocol extensions; otherwise it behaves as its base host. All constructor
 * arguments pass to the base class unchanged.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.ReSharperProcessBase

class RiderProtocolHostWithLightweightBackend(id: String,
                                              lifetimeDefinition: LifetimeDefinition,
                                              first: Protocol,
                                              second: DelayedServerWire,
                                              application: Application,
                                              process: ReSharperProcessBase?)
    : ProtocolHostWithBackend(id, lifetimeDefinition, first,
    second,
    application,
    process) {

    override fun createProtocolExtListenerManager(protocol: Protocol): ProtocolExtListenerManager {
        // The enabled check runs on every call rather than once at construction, so the kind of
        // manager follows the state at the moment one is requested.
        return if (isLightweightBackendEnabled())
            // The host's session must be a ClientAppSession here, or the cast throws
            // ClassCastException.
            RiderLightweightBackendProtocolExtListenerManager(lifetime, session as ClientAppSession, protocol,"IDE Frontend")
        else
            super.createProtocolExtListenerManager(protocol)
    }
}
