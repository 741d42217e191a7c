/*
 * Registers the client project sessions that the protocol layer needs. For a real project it
 * builds a session from the project's protocol host session and the backend solution, registers it
 * under the project, and then passes it to the Rider registration handler. For the default project
 * it instead watches for the first alive protocol host and registers a default session for each
 * such host, tying the registration to a disposable nested in that host's lifetime.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.client.createDefaultProjectSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.rdclient.services.IdeBackend

import kotlinx.coroutines.CoroutineScope

class RiderProtocolProjectSessionsManager(project: Project, scope: CoroutineScope) : ClientProjectSessionsManager(project, scope), Disposable {

    override fun registerLocalSession(project: Project) {
        // The base class registration runs before the protocol-backed session is added.
        super.registerLocalSession(project)
        if (project is ProjectImpl) {
            val ideBackend = IdeBackend.getInstance(project)
            // This cast throws ClassCastException if the project's host is not a
            // ProtocolHostWithBackend.
            val protocolHost = project.protocolHost as ProtocolHostWithBackend
            val solution = ideBackend.solution
            val projectSession = createProjectSession(protocolHost.session, project, solution)
            registerSession(project, projectSession)
            RiderProjectSessionRegistrationHandler.getInstance(project).handleRegisteredSession(project, solution, projectSession)
        } else if (project.isDefault) {
            // The lifetime is derived from this manager as a Disposable, so the host subscription
            // below lasts as long as the manager does.
            val lifetime = createLifetime()
            // viewNotNull runs the handler each time the property holds a non-null host, with a
            // lifetime that ends when the value changes or the outer lifetime ends.
            application.protocolManager.protocolHosts.firstAliveProtocolHostProperty(lifetime).viewNotNull(lifetime) { hostLifetime, protocolHostWithBackend ->
                registerDefaultSession(hostLifetime, protocolHostWithBackend)
            }
        }
    }

    /**
     * The body is empty, but implementing Disposable lets this manager parent the lifetime created
     * in registerLocalSession.
     */
    override fun dispose() {}

    private fun registerDefaultSession(hostLifetime: Lifetime, protocolHostWithBackend: IProtocolHostWithBackend) {
        val projectSession = createDefaultProjectSession((protocolHostWithBackend as ProtocolHostWithBackend).session)
        registerSession(hostLifetime.createNestedDisposable(), projectSession)
    }
}
