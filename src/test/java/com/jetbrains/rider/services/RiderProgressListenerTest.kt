/*
 * Starts the host with the console UI on and the rhizome.progress registry flag set. It registers
 * an application session and a project session over an in-process protocol pair. A
 * ProtocolExtListenerManager then delivers a solution model, letting only background task
 * extensions through. Adding one task with a header to the solution's tasks map should end with a
 * "Progress: Compiling App" line in the sandbox log. The registry flag and the console property
 * are global, so finally resets both before quitting.
 */
package com.jetbrains.rider.services

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.jetbrains.ide.model.BackgroundTask.BackgroundTaskModel
import com.jetbrains.ide.model.BackgroundTask.BackgroundTasksModel
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

class RiderProgressListenerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `a backend task of the solution, told through the host's manager, shows as progress`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    System.setProperty("idea.console.ui", "true")
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true)).apply { start(listOf("update")) }
    try {
      Registry.get("rhizome.progress").setValue(true)
      ProtocolPair().use { pair ->
        val appSession = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
        ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
        val project = ProjectImpl(sandbox.resolve("App.sln"))
        Disposer.register(launcher.application, project)
        launcher.descriptor.registerProjectParts(project)
        val projectSession = createProjectSession(appSession, project, null)
        ClientProjectSessionsManager.getInstance(project).registerSession(project, projectSession)
        val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString())))
        // the listener as the descriptor registers it, told of the solution's model as the host tells them
        object : ProtocolExtListenerManager(pair.lifetime, appSession, pair.front, "test") {
          // Every other extension of the solution is refused, so only the background tasks
          // listener is reached.
          override fun isExtListeningAllowed(boundExt: RdExtBase) = boundExt is BackgroundTasksModel
        }.startDeliveringMessages(projectSession, solution)

        val task = BackgroundTaskModel("Build", true).apply { header.set("Compiling App") }
        // The factory throws, so the test fails unless the manager already created the extension
        // when delivery started.
        solution.getOrCreateExtension(BackgroundTasksModel::class) { error("not made by the manager") }.tasks[1] = task
        val log = sandbox.resolve("log/idea.log")
        // The log file may not exist yet, so its existence is checked before it is read on each
        // poll.
        awaitTrue("the task's header shown") { Files.exists(log) && Files.readString(log).contains("Progress: Compiling App") }
      }
    }
    finally {
      Registry.get("rhizome.progress").setValue(false)
      System.clearProperty("idea.console.ui")
      launcher.quit()
    }
  }
}
