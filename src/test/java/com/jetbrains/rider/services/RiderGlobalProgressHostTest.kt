/*
 * Starts the host without its own backend and has the test act as the backend. The test opens a
 * client socket to the front end's wire port and builds a server-side Protocol over it on a
 * single-thread scheduler. It sets a cold startup kind on each solution the front end adds. It
 * then opens a project the way the launcher does and subscribes to the global backend progress
 * topic. Adding and then removing one progress entry should print a modal progress line and
 * produce a started event followed by a finished event. All backend-side model access is queued
 * onto the scheduler.
 */
package com.jetbrains.rider.services

import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.framework.SocketWire
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.IdeRootMarshallersProvider
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rider.model.RdCancelableProgress
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.globalProgressModel
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

class RiderGlobalProgressHostTest {
  @TempDir
  lateinit var sandbox: Path

  /**
   * Polls every 20 ms. check throws with the message once 20 s have passed.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
      Thread.sleep(20)
    }
  }

  @Test
  @Timeout(60)
  fun `a progress the backend starts is shown modally until the backend ends it`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // Set before the launcher starts, so that the test's protocol plays the backend over the
    // host's wire.
    System.setProperty("rider.disable.resharper.backend", "true")
    val shown = ByteArrayOutputStream()
    HostConsole.output = PrintStream(shown, true)
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    // The cast exposes the wire whose port the test connects to, and single() requires exactly one
    // host.
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend

    // the test plays the backend: it connects to the front end's wire and starts its solution
    val backendLifetime = LifetimeDefinition()
    // This thread is the backend protocol's scheduler. All reads and writes of the backend's
    // models are queued onto it.
    val scheduler = SingleThreadScheduler(backendLifetime, "backend")
    val wire = SocketWire.Client(backendLifetime, scheduler, host.wire.realWire.port)
    // IdKind.Server keeps the ids this side allocates apart from those the front end allocates.
    val backend = Protocol("backend", Serializers(IdeRootMarshallersProvider), Identities(IdKind.Server), scheduler, wire, backendLifetime)
    scheduler.queue {
      // The advise is set up before the project opens, so the solution the initializer adds is
      // seen. The cast gives a settable view of the startup kind.
      backend.solutionModel.solutions.advise(backendLifetime) { event ->
        if (event is IViewableMap.Event.Add) (event.newValue.riderSolutionLifecycle.startupKind as IOptProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
      }
    }
    try {
      // the project opened as the launcher opens it: its session, its preloaded services, the init activity
      val project = ProjectImpl(sln)
      Disposer.register(launcher.application, project)
      launcher.descriptor.registerProjectParts(project)
      project.opened = true
      ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
      launcher.descriptor.createProjectComponents(project)
      runBlocking { SolutionInitializerActivity().run(project) }

      val events = CopyOnWriteArrayList<String>()
      // The subscription is made before the backend adds its entry, so taskStarted is not missed.
      // The list is thread-safe because callbacks may add to it while the test thread reads.
      project.messageBus.connect().subscribe(RiderGlobalProgressHost.RiderGlobalBackendProgressListener.TOPIC,
                                             object : RiderGlobalProgressHost.RiderGlobalBackendProgressListener {
        override fun taskStarted(progressModel: RdCancelableProgress) { events.add("started ${progressModel.taskName}") }
        override fun taskFinished(progressModel: RdCancelableProgress, wasCancelled: Boolean) { events.add("finished ${progressModel.taskName} cancelled=$wasCancelled") }
      })

      // Key 1 names the task, and removing the same key later is what ends it.
      scheduler.queue { backend.globalProgressModel.progressState[1] = RdCancelableProgress("Restoring packages", isCancelable = true) }
      waitFor("the modal progress") { shown.toString().contains("[Modal progress] Restoring packages") }
      assertEquals(listOf("started Restoring packages"), events.toList())

      // the backend's task ends: the dialog closes, not cancelled
      scheduler.queue { backend.globalProgressModel.progressState.remove(1) }
      // Only the second event is awaited, since the first is already recorded.
      waitFor("the progress to end") { events.size == 2 }
      assertEquals("finished Restoring packages cancelled=false", events[1])
    }
    finally {
      // The console is restored first, then the launcher is quit, then the backend's lifetime is
      // ended, which stops its scheduler and wire.
      HostConsole.output = System.out
      launcher.quit()
      backendLifetime.terminate()
    }
  }
}
