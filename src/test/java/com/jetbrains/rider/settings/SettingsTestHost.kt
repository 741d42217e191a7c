/*
 * Shared setup for the settings tests. startHost brings up a unit-test host rooted in a sandbox.
 * projectOver builds a project on that host whose protocol host is a stub over a given protocol.
 * The stub is put in the project's user data before the descriptor's project parts and components
 * are created, so it is already present when they are.
 */
package com.jetbrains.rider.settings

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rdclient.client.createAppSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolKeys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

/** The host started from the descriptor without a backend process ("update"): a test's protocol plays the backend. */
fun startHost(sandbox: Path): HostLauncher {
  // Set before the launcher is created so the host's config and system directories fall inside the
  // sandbox. A later startHost on the same sandbox sees what an earlier one stored.
  System.setProperty("idea.config.path", sandbox.resolve("config").toString())
  System.setProperty("idea.system.path", sandbox.resolve("system").toString())
  // Console output goes to a buffer that nothing reads.
  return HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).also { it.start(listOf("update")) }
}

/** A project served over [protocol], with the descriptor's project services, listeners and components. */
fun HostLauncher.projectOver(protocol: IProtocol, solution: Path): ProjectImpl {
  val project = ProjectImpl(solution)
  // Registered under the application, the project is disposed when the host shuts down.
  Disposer.register(application, project)
  project.putUserData(ProtocolKeys.protocolHostKey, TestProtocolHost(protocol, project))
  descriptor.registerProjectParts(project)
  descriptor.createProjectComponents(project)
  return project
}

/**
 * Stub protocol host with a fixed id, a project that never changes and an eternal lifetime.
 */
private class TestProtocolHost(override val protocol: IProtocol, project: Project) : IProtocolHost {
  override val id = "test"
  override val project: IPropertyView<Project?> = Property(project)
  override val projectFlow: StateFlow<Project?> = MutableStateFlow(project)
  override val lifetime: Lifetime = Lifetime.Eternal
  /**
   * The session is created lazily on first access, against whichever application is current at
   * that point, under client id "backend". Its components are registered once, at creation.
   */
  override val session: ClientAppSession by lazy {
    createAppSession(ClientId("backend"), com.intellij.openapi.application.ApplicationManager.getApplication() as ApplicationImpl, protocol)
      .apply { registerComponents() }
  }
}
