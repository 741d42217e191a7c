/*
 * Starts the host in unit-test mode with its own backend switched off, and plays the backend. A
 * client socket wire joins the host's protocol port, and a Protocol on a single-thread scheduler
 * watches the solution model. The watcher is queued before the project is opened and initialized.
 * When a solution is added, the watcher runs onSolution, sets the startup kind to Cold and
 * completes a future, which the constructor waits on for up to 10 seconds. onBackend runs code on
 * the same scheduler thread. close quits the host, then ends the lifetime that the scheduler, wire
 * and protocol were created with.
 */
package com.jetbrains.rider.projectView

import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rdclient.services.IdeBackend
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The program started on [sln] with the test playing the backend, as SolutionOpenTest does: [onSolution] runs on
 * the backend's thread with the solution the front end opens there; [project] is the opened project.
 */
class PlayedBackend(sandbox: Path, sln: Path, onSolution: (Solution) -> Unit) : AutoCloseable {
  val launcher: HostLauncher
  val project: Project
  val scheduler: SingleThreadScheduler
  val solution: Solution
  /**
   * The lifetime the scheduler, wire and protocol below are created with; close ends it.
   */
  private val backendLifetime = LifetimeDefinition()

  init {
    // Config, system and log folders under the sandbox keep each run's files inside it.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // The host's own backend stays off; the client wire below connects in its place.
    System.setProperty("rider.disable.resharper.backend", "true")
    launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    val extra = sandbox.resolve("extra.xml")
    // Registers SolutionBackend as the project's IdeBackend service.
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <projectService serviceInterface="${IdeBackend::class.java.name}" serviceImplementation="${SolutionBackend::class.java.name}"/>
      </extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    // single and the cast fail unless the host has exactly one protocol host and it is one with a
    // backend.
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend
    scheduler = SingleThreadScheduler(backendLifetime, "backend")
    // Connects as a client to the port the host's wire listens on.
    val wire = SocketWire.Client(backendLifetime, scheduler, host.wire.realWire.port)
    // IdKind.Server gives ids made on this side a different kind from those the host makes.
    val backend = Protocol("backend", Serializers(IdeRootMarshallersProvider), Identities(IdKind.Server), scheduler, wire, backendLifetime)
    val received = CompletableFuture<Solution>()
    scheduler.queue {
      backend.solutionModel.solutions.advise(backendLifetime) { event ->
        if (event is IViewableMap.Event.Add) {
          onSolution(event.newValue)
          (event.newValue.riderSolutionLifecycle.startupKind as IOptProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
          received.complete(event.newValue)
        }
      }
    }
    // The project is opened by hand: tied to the application for disposal, given its project-level
    // parts, marked opened and given a local client session, all before the initializer runs.
    project = ProjectImpl(sln)
    Disposer.register(launcher.application, project)
    launcher.descriptor.registerProjectParts(project)
    project.opened = true
    ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
    runBlocking { SolutionInitializerActivity().run(project) }
    // If no solution has been added within 10 seconds, get throws a TimeoutException and
    // construction fails.
    solution = received.get(10, TimeUnit.SECONDS)
  }

  /** Runs [action] on the backend's thread and waits for it. */
  fun <T> onBackend(action: () -> T): T {
    val result = CompletableFuture<T>()
    scheduler.queue { result.complete(action()) }
    return result.get(10, TimeUnit.SECONDS)
  }

  override fun close() {
    // The host quits while the backend's wire is still alive; the lifetime is ended only
    // afterwards.
    launcher.quit()
    backendLifetime.terminate()
  }
}
