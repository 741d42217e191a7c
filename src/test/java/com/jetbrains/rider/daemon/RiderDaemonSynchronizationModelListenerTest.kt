/*
 * Wires a real protocol pair to a headless host: an app session and a project session are
 * registered, and a solution is added on the front end and awaited on the backend's side. A
 * listener manager that admits only the daemon synchronization model starts delivering it for that
 * solution. An editor is bound to a text control and given a markup contributor whose flushed flag
 * starts false. The backend's ensureHighlightersAreProcessed call must stay unanswered while the
 * flag is false and must complete once it turns true.
 */
package com.jetbrains.rider.daemon

import com.jetbrains.rd.framework.impl.RpcTimeouts
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.intellij.openapi.client.ClientProjectSessionsManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.EditorFactory
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.protocol.ProtocolExtListenerManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.ide.model.RdExistingSolution
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.ide.model.RdOpenSolution
import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlLocation
import com.jetbrains.rd.ide.model.solutionModel
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.client.createProjectSession
import com.jetbrains.rdclient.daemon.components.FrontendMarkupContributor
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.editors.FrontendTextControlHost
import com.jetbrains.resharper.model.ProtocolPair
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.model.EnsureHighlightersAreProcessedArgs
import com.jetbrains.rider.model.RdFrontendDocumentId
import com.jetbrains.rider.model.RiderDaemonSynchronizationModel
import com.jetbrains.rider.model.riderDaemonSynchronizationModel
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class RiderDaemonSynchronizationModelListenerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `the backend's wait for an editor's highlighters ends once its markup is flushed`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true)
    launcher.start(listOf("update"))
    try {
      ProtocolPair().use { pair ->
        val appSession = createAppSession(ClientId("backend"), launcher.application, pair.front).apply { registerComponents() }
        ClientSessionsManager.getInstance().registerSession(launcher.application, appSession)
        val project = ProjectImpl(sandbox.resolve("App.sln"))
        Disposer.register(launcher.application, project)
        launcher.descriptor.registerProjectParts(project)
        // The project session is created without a solution.
        val projectSession = createProjectSession(appSession, project, null)
        ClientProjectSessionsManager.getInstance(project).registerSession(project, projectSession)

        val solution = Solution(null, RdOpenSolution(RdExistingSolution(sandbox.toString())))
        // Key 1 is the shared key under which both sides find the solution.
        pair.front.solutionModel.solutions[1] = solution
        awaitTrue("the solution on the backend's side") { pair.back.solutionModel.solutions[1] != null }
        // the listener as the descriptor registers it, told of the solution's model as the host tells them
        object : ProtocolExtListenerManager(pair.lifetime, appSession, pair.front, "test") {
          /**
           * Only the daemon synchronization model is let through, so just its listener is bound.
           */
          override fun isExtListeningAllowed(boundExt: RdExtBase) = boundExt is RiderDaemonSynchronizationModel
        }.startDeliveringMessages(projectSession, solution)

        // an editor bound to a text control, its markup not flushed yet
        val editor = EditorFactory.getInstance().createEditor(EditorFactory.getInstance().createDocument("class A {}"), project)
        // Document id built from project id "App" and 1; the backend's call names this same id.
        val id = TextControlId(RdFrontendDocumentId(RdProjectId("App"), 1), 0, TextControlLocation.EditorTab)
        editor.putUserData(FrontendTextControlHost.textControlKey, id)
        val flushed = MutableStateFlow(false)
        editor.putUserData(FrontendMarkupHost.MARKUP_CONTRIBUTOR_KEY, object : FrontendMarkupContributor {
          // The contributor reports its flushed state through this flow; the call's answer follows
          // its value.
          override fun isFlushedFlow() = flushed
        })

        val call = pair.back.solutionModel.solutions.getValue(1).riderDaemonSynchronizationModel.ensureHighlightersAreProcessed
        // sync blocks its caller, so it runs on a pool thread and the test thread can keep going.
        val answered = CompletableFuture.runAsync { call.sync(EnsureHighlightersAreProcessedArgs(null, id), RpcTimeouts(200, 20000)) }
        // Gives the call time to arrive; being answered within this window would mean it did not
        // wait for the flush.
        Thread.sleep(300)
        assertFalse(answered.isDone, "answered before the markup was flushed")
        flushed.value = true
        // Throws on timeout or failure, so the test fails unless flushing lets the call finish.
        answered.get(30, TimeUnit.SECONDS)
      }
    }
    finally {
      launcher.quit()
    }
  }
}
