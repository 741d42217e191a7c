/*
 * Subclasses the Rider ProtocolManager so that, while the lightweight backend is enabled, protocol
 * setup yields lightweight types: its own RD dispatcher, the project's lightweight protocol host,
 * and RiderProtocolHostWithLightweightBackend instances. Each override calls
 * isLightweightBackendEnabled() at call time and falls back to the base implementation when it
 * returns false, so the registry flag is honoured per call rather than fixed at construction. The
 * companion keys cross-link original and lightweight client sessions through user data, which the
 * session extension properties read back.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.getApplication
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rider.protocol.DelayedServerWire
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.ReSharperProcessBase

@Suppress("UnresolvedPluginConfigReference")
class RiderLightweightBackendProtocolManager(application: Application, componentLifetime: Lifetime)
    : ProtocolManager(application, componentLifetime, true) {

    companion object {
        /**
         * Set on the original session to reach its lightweight counterpart; any session holding it
         * is reported as the original by isOriginalBackendAppSession.
         */
        val lightweightAppSessionKey = Key<ClientAppSession>("Lightweight ClientAppSession")
        /**
         * Set on the lightweight session to reach back to the original; this link plus the enabled
         * check is what marks a session as lightweight.
         */
        val originalAppSessionKey = Key<ClientAppSession>("Original ClientAppSession")

        val lightweightProjectSessionKey = Key<ClientProjectSession>("Lightweight ClientProjectSession")
        val originalProjectSessionKey = Key<ClientProjectSession>("Original ClientProjectSession")
    }

    /**
     * The suffix is added whether or not the lightweight backend is enabled.
     */
    override fun getProtocolName(): String {
        return super.getProtocolName() + " LightweightBackend"
    }

    override fun createRdDispatcher(application: Application, lifetime: Lifetime): RdDispatcher {
        if (!isLightweightBackendEnabled())
            return super.createRdDispatcher(application, lifetime)

        return RiderLightweightBackendRdDispatcher(application, lifetime)
    }

    override fun getProtocolHost(project: Project): ProtocolHostWithBackend {
        if (!isLightweightBackendEnabled())
            return super.getProtocolHost(project)

        // The cast throws ClassCastException if the stored host is not a ProtocolHostWithBackend.
        return project.lightweightProtocolHost as ProtocolHostWithBackend
    }

    override fun createProtocolHostWithBackend(
        id: String,
        lifetimeDefinition: LifetimeDefinition,
        pair: Pair<Protocol, DelayedServerWire>,
        process: ReSharperProcessBase?
    ): ProtocolHostWithBackend {
        if (!isLightweightBackendEnabled())
            return super.createProtocolHostWithBackend(id, lifetimeDefinition, pair, process)

        // The pair is split into its protocol and delayed wire, which the lightweight host takes
        // as separate arguments.
        return RiderProtocolHostWithLightweightBackend(id, lifetimeDefinition, pair.first, pair.second, getApplication(), process)
    }
}
