package com.jetbrains.rider.protocol

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import kotlinx.coroutines.flow.StateFlow

/**
 * One protocol to a backend and the project it serves, if any.
 */
interface IProtocolHost {
  val id: String
  val protocol: IProtocol
  val project: IPropertyView<Project?>
  val projectFlow: StateFlow<Project?>
  val lifetime: Lifetime
  /** The client session of the backend this protocol talks to. */
  val session: ClientAppSession

  val isProjectAttached: Boolean get() = project.value != null
}

/**
 * A protocol host with the backend process behind it and the client session it created.
 */
interface IProtocolHostWithBackend : IProtocolHost {
  val resharperProcess: ReSharperProcessBase?
  override val session: ClientAppSession
  var protocolExtListenerManager: ProtocolExtListenerManager
}
