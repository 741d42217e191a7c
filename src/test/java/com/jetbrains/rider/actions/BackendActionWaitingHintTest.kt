/*
 * Sets up a project by hand in an update-mode launcher, with Program.cs open in an editor and a
 * front session bound to a ProtocolPair. The back side then plays the backend: it sets an
 * ActionWaitingTooltip on its async action model and listens for the tooltip's termination. The
 * test waits for the hint, checks that it sits in the Program.cs editor, and clicks its cancel
 * link, which must reach the backend as isTerminated.
 */
package com.jetbrains.rider.actions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostConsole
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.ActionWaitingTooltip
import com.jetbrains.rd.ide.model.asyncActionsModel
import com.jetbrains.rd.ide.model.riderAsyncActionModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path

/** The backend's "action is waiting" tooltip shows as a hint in the selected editor, and its link cancels the action on the backend. */
class BackendActionWaitingHintTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `a waiting backend action shows a hint whose link terminates it`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val solutionDir = Files.createDirectories(sandbox.resolve("Sln"))
    // An empty solution file: the project is built from its path, not opened.
    Files.writeString(solutionDir.resolve("Sln.sln"), "")
    Files.writeString(solutionDir.resolve("Program.cs"), "class C {}\n")
    HostConsole.output = PrintStream(ByteArrayOutputStream(), true)
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    // Built by hand instead of through openProject: disposed with the application, given the
    // descriptor's project parts, marked opened, and added to the project manager.
    val project = ProjectImpl(solutionDir.resolve("Sln.sln")).also {
      Disposer.register(launcher.application, it)
      launcher.descriptor.registerProjectParts(it)
      it.opened = true
      (ProjectManager.getInstance() as ProjectManagerImpl).add(it)
    }
    ProtocolPair().use { pair ->
      val session = createAppSession(ClientId("front"), launcher.application, pair.front).apply { registerComponents() }
      ClientSessionsManager.getInstance().registerSession(project, session)
      ClientProjectSessionsManager.getInstance(project).registerSession(project, createProjectSession(session, project, null))
      // Opened with focus, so it is the selected editor that the hint goes into; !! throws if the
      // file system cannot find the file.
      FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFile(solutionDir.resolve("Program.cs"))!!, true)
      ProtocolExtListenerManager(pair.lifetime, session, pair.front, "test")

      // Set from the back scheduler's thread and read by the polling test thread.
      var terminated = false
      // The tooltip is created and set on the back scheduler's thread, and its termination sets
      // terminated.
      pair.back.scheduler.queue {
        val tooltip = ActionWaitingTooltip("ReformatCode")
        pair.back.asyncActionsModel.riderAsyncActionModel.actionWaitingTooltip.set(tooltip)
        tooltip.isTerminated.advise(pair.lifetime) { terminated = true }
      }
      // The hint appears only after the tooltip has crossed the wire, so poll for its text.
      awaitTrue("the waiting hint") { HintManager.getInstance().hints.any { it.text.startsWith("Getting the action ready") } }
      // single() requires exactly one hint to be up by now.
      val hint = HintManager.getInstance().hints.single()
      // The hint's editor is the one showing Program.cs.
      assertEquals("class C {}\n", hint.editor.document.text)

      // Clicking the link terminates the tooltip, and that change has to travel back to the
      // backend.
      hint.clickLink("cancel")
      awaitTrue("the backend told the action is terminated") { terminated }
    }
  }
}
