/*
 * Builds a client app session for the protocol under a fake local client id named after the
 * protocol, registers that session with the application's session manager, and creates the
 * protocol extension listener manager. Property initializers run in declaration order (disposable,
 * then client id, then session), and the init block runs after them, so the session exists when
 * the listener manager is built.
 */
package com.jetbrains.rider.protocol

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.clientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSessionImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.createAppSession

/**
 * Creates its own client app session
 */
open class ProtocolHostWithBackend(
    id: String,
    lifetimeDefinition: LifetimeDefinition,
    protocol: Protocol,
    val wire: DelayedServerWire,
    application: Application,
    override val resharperProcess: ReSharperProcessBase?,
) : ProtocolHost(id, lifetimeDefinition, protocol), IProtocolHostWithBackend {

    /**
     * This is nested in the host lifetime, so terminating it removes both the fake client id and
     * the session registration.
     */
    private val disposable: Disposable = lifetime.createNestedDisposable()
    val fakeProtocolClientId = ClientId(protocol.name).also {
        ClientId.addFakeLocalId(it, disposable)
    }
    override val session: ClientAppSessionImpl = createAppSession(fakeProtocolClientId, application as ApplicationImpl, protocol).apply {
        putUserData(backendPidKey, resharperProcess?.backendPid)
        registerComponents()
    }.also {
        application.service<ClientSessionsManager>().registerSession(disposable, it)
    }

    override lateinit var protocolExtListenerManager: ProtocolExtListenerManager

    init {
        val clientId = session.coroutineScope.coroutineContext.clientId
        thisLogger().assertTrue(clientId == ClientId.localId, "$clientId must not be leaked")
        // An open method called during construction, so a subclass override runs before that
        // subclass's own fields are initialized.
        protocolExtListenerManager = createProtocolExtListenerManager(protocol)
    }

    protected open fun createProtocolExtListenerManager(protocol: Protocol) = ProtocolExtListenerManager(lifetime, session, protocol, BACKEND_PROTOCOL_ENDPOINT)

    companion object {

        protected const val BACKEND_PROTOCOL_ENDPOINT = "IDE Frontend"
    }
}
