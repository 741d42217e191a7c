/*
 * Sets up a front end by hand and checks how tooltips fired on the solution's tooltips model
 * become editor hints. It starts a unit-test host and builds a project for an empty solution with
 * one C# file. It registers a front-end app session and a project session on one side of an
 * in-process protocol pair, opens the file and binds a solution in the front model. A listener
 * manager that lets through only the tooltips model then delivers three fired tooltips. The test
 * polls the hint manager for the last one before checking which hints exist and which editor they
 * sit in.
 */
package com.jetbrains.rider.services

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
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdEditorOffsetPopupWindowContext
import com.jetbrains.ide.model.tooltips.RdTooltipDescriptor
import com.jetbrains.ide.model.tooltips.RdTooltipType
import com.jetbrains.ide.model.tooltips.tooltipsModel
import com.jetbrains.rd.ide.model.AiIgnoreTimestampModel
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.ide.model.tooltips.TooltipsModel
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

/** Tooltips the backend sends show as hints in the selected editor, their text escaped; stale ones are dropped. */
class TooltipsHostTest {
  /**
   * JUnit gives each test a fresh directory; the config, system and log paths and the solution all
   * live under it.
   */
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `backend tooltips show as escaped hints in the selected editor unless their context went stale`() {
    // These paths are set before the launcher starts, so the application it starts can pick them
    // up from the sandbox.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val solutionDir = Files.createDirectories(sandbox.resolve("Sln"))
    // An empty .sln is enough here: the project and the solution model below are given only its
    // path and its directory.
    Files.writeString(solutionDir.resolve("Sln.sln"), "")
    // This text is compared at the end with the document of the editor the first hint belongs to.
    Files.writeString(solutionDir.resolve("Program.cs"), "class C {}\n")
    // Host and launcher output go to throwaway buffers that nothing in this test reads.
    HostConsole.output = PrintStream(ByteArrayOutputStream(), true)
    // The launcher starts with the single argument update, and the finally block quits it even
    // when an assertion fails.
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      // The project is built rather than opened: it is disposed with the application, given the
      // descriptor's project parts, marked opened and added to the project manager.
      val project = ProjectImpl(solutionDir.resolve("Sln.sln")).also {
        Disposer.register(launcher.application, it)
        launcher.descriptor.registerProjectParts(it)
        it.opened = true
        (ProjectManager.getInstance() as ProjectManagerImpl).add(it)
      }
      // use closes the protocol pair when the block ends, also on an exception.
      ProtocolPair().use { pair ->
        val session = createAppSession(ClientId("front"), launcher.application, pair.front).apply { registerComponents() }
        // The app session is registered for the project before a project session is made from it;
        // the project session is registered in the same way after that.
        ClientSessionsManager.getInstance().registerSession(project, session)
        val projectSession = createProjectSession(session, project, null)
        ClientProjectSessionsManager.getInstance(project).registerSession(project, projectSession)
        // The file opens focused, so its editor is the selected one the hints are expected in; the
        // !! holds because Program.cs was written above.
        FileEditorManager.getInstance(project).openFile(LocalFileSystem.getInstance().findFile(solutionDir.resolve("Program.cs"))!!, true)
        val solution = Solution(null, RdOpenSolution(RdExistingSolution(solutionDir.toString())))
        // Placing the solution under key 1 of the front model's map binds it; awaitTrue polls
        // isBound before anything uses the solution's extensions.
        pair.front.solutionModel.solutions[1] = solution
        awaitTrue("the solution bound") { solution.isBound }
        // the listener as the descriptor registers it, told of the solution's tooltips model as the host tells them
        object : ProtocolExtListenerManager(pair.lifetime, session, pair.front, "test") {
          /**
           * Only the TooltipsModel extension passes, so no other extension of the solution is
           * delivered in this test.
           */
          override fun isExtListeningAllowed(boundExt: RdExtBase) = boundExt is TooltipsModel
        }.startDeliveringMessages(projectSession, solution)

        // the tooltips as the model's signal brings them from the backend
        val tooltips = solution.tooltipsModel
        // This tooltip carries an AiIgnoreTimestampModel(true) entry and must not appear: the
        // final hint list holds only the other two.
        tooltips.message.fire(RdTooltipDescriptor("stale", RdTooltipType.INFO, RdDefaultPopupWindowContext(), listOf(AiIgnoreTimestampModel(true))))
        // An error tooltip at editor offset 3 whose text contains '<'; it must show with that sign
        // escaped as &lt;.
        tooltips.message.fire(RdTooltipDescriptor("a < b", RdTooltipType.ERROR, RdEditorOffsetPopupWindowContext(3), emptyList()))
        // Fired last; the wait below ends as soon as a hint with this text exists.
        tooltips.message.fire(RdTooltipDescriptor("done", RdTooltipType.INFO, RdDefaultPopupWindowContext(), emptyList()))
        // Polls every 10 ms for at most 20 seconds; on timeout the loop just ends and the
        // assertions report what is there.
        val end = System.currentTimeMillis() + 20_000
        while (HintManager.getInstance().hints.none { it.text == "done" } && System.currentTimeMillis() < end) Thread.sleep(10)
        // The exact list checks three things at once: the stale tooltip was dropped, the '<' was
        // escaped and the firing order was kept.
        assertEquals(listOf("a &lt; b", "done"), HintManager.getInstance().hints.map { it.text })
        // The first hint's editor shows Program.cs's text, so it is the editor opened above.
        assertEquals("class C {}\n", HintManager.getInstance().hints.first().editor.document.text)
      }
    }
    finally {
      launcher.quit()
    }
  }
}
