package com.jetbrains.rider.ideaInterop.vfs

import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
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
import com.jetbrains.rider.model.RdDelta
import com.jetbrains.rider.model.RdDeltaType
import com.jetbrains.rider.model.RdWatchRootInfo
import com.jetbrains.rider.model.SolutionStartupKind
import com.jetbrains.rider.model.fileSystemModel
import com.jetbrains.rider.model.riderSolutionLifecycle
import com.jetbrains.rider.projectView.SolutionBackend
import com.jetbrains.rider.projectView.SolutionInitializerActivity
import com.jetbrains.rider.projectView.solution
import com.jetbrains.rider.protocol.ProtocolHostWithBackend
import com.jetbrains.rider.protocol.protocolManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class VfsDeltasTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `files created, changed and deleted under a watch root of the backend go to it as deltas, other files do not`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("rider.disable.resharper.backend", "true")
    val solutionDir = Files.createDirectories(sandbox.resolve("App"))
    val sln = solutionDir.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val watched = Files.createDirectories(solutionDir.resolve("src"))
    val other = Files.createDirectories(sandbox.resolve("other"))

    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(emptyList())
    val extra = sandbox.resolve("extra.xml")
    Files.writeString(extra, """<idea-plugin><id>test</id><extensions defaultExtensionNs="com.intellij">
      <projectService serviceInterface="${IdeBackend::class.java.name}" serviceImplementation="${SolutionBackend::class.java.name}"/>
      </extensions></idea-plugin>""")
    launcher.descriptor.load(extra.toUri().toURL())
    val host = launcher.application.protocolManager.protocolHosts.single() as ProtocolHostWithBackend

    // the test plays the backend: it watches the src folder of the solution it is given and keeps the deltas it receives
    val backendLifetime = LifetimeDefinition()
    val scheduler = SingleThreadScheduler(backendLifetime, "backend")
    val wire = SocketWire.Client(backendLifetime, scheduler, host.wire.realWire.port)
    val backend = Protocol("backend", Serializers(IdeRootMarshallersProvider), Identities(IdKind.Server), scheduler, wire, backendLifetime)
    val received = CompletableFuture<Solution>()
    val deltas = LinkedBlockingQueue<RdDelta>()
    scheduler.queue {
      backend.solutionModel.solutions.advise(backendLifetime) { event ->
        if (event is IViewableMap.Event.Add) {
          val solution = event.newValue
          solution.fileSystemModel.change.advise(backendLifetime) { batch -> deltas.addAll(batch.deltas) }
          solution.fileSystemModel.watchRoots[watched.toString()] = RdWatchRootInfo(isRecursive = true, isDirectory = true)
          (solution.riderSolutionLifecycle.startupKind as IOptProperty<SolutionStartupKind>).set(SolutionStartupKind.Cold)
          received.complete(solution)
        }
      }
    }

    try {
      val project = ProjectImpl(sln)
      Disposer.register(launcher.application, project)
      launcher.descriptor.registerProjectParts(project)
      project.opened = true
      ClientProjectSessionsManager.getInstance(project).registerLocalSession(project)
      runBlocking { SolutionInitializerActivity().run(project) }
      received.get(10, TimeUnit.SECONDS)
      // the watch roots reach the front end's listener on the UI thread
      val deadline = System.currentTimeMillis() + 10_000
      while (!project.solution.fileSystemModel.watchRoots.containsKey(watched.toString())) {
        check(System.currentTimeMillis() < deadline) { "the watch root did not arrive" }
        Thread.sleep(10)
      }
      EventQueue.invokeAndWait { }

      EventQueue.invokeAndWait {
        val src = LocalFileSystem.getInstance().findFileByNioFile(watched)!!
        val created = src.createChildData(this, "Program.cs")
        created.setBinaryContent("class Program {}".toByteArray())
        LocalFileSystem.getInstance().findFileByNioFile(other)!!.createChildData(this, "Notes.txt")
        created.delete(this)
      }
      val path = watched.resolve("Program.cs").toString().replace('\\', '/')
      val got = (1..3).map { deltas.poll(10, TimeUnit.SECONDS) }
      assertEquals(listOf(RdDelta(path, RdDeltaType.Created), RdDelta(path, RdDeltaType.Changed), RdDelta(path, RdDeltaType.Deleted)), got)
      assertEquals(null, deltas.poll(500, TimeUnit.MILLISECONDS))
    }
    finally {
      launcher.quit()
      backendLifetime.terminate()
    }
  }
}
