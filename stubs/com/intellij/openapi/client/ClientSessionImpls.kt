// Stand-in for the host platform's client session containers. A session's services are the descriptor's
// services marked for clients (the `client` attribute), created per session.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.PluginDescriptorLoader
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import com.intellij.serviceContainer.ComponentManagerImpl

open class ClientAppSessionImpl(
  final override val clientId: ClientId,
  final override val type: ClientType,
  val application: ApplicationImpl
) : ComponentManagerImpl(application), ClientAppSession {
  override val projectSessions: List<ClientProjectSession>
    get() = ClientSessionsManager.getProjectSessions(ClientKind.ALL).filter { it.appSession === this }

  override fun isLightService(serviceClass: Class<*>) = false

  /** Registers the client services the plug-in descriptor names. */
  fun registerComponents() {
    PluginDescriptorLoader.current?.registerClientParts(this, project = false)
  }

  override fun toString() = "ClientAppSession($clientId, $type)"
}

open class ClientProjectSessionImpl(
  final override val clientId: ClientId,
  final override val type: ClientType,
  final override val project: Project,
  final override val appSession: ClientAppSession
) : ComponentManagerImpl(project as ComponentManagerImpl), ClientProjectSession {
  override fun isLightService(serviceClass: Class<*>) = false

  fun registerComponents() {
    PluginDescriptorLoader.current?.registerClientParts(this, project = true)
  }

  override fun toString() = "ClientProjectSession($clientId, $type, ${project.name})"
}

