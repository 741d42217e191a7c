/*
 * Builds an in-process pair of protocols by hand. The front protocol is scheduled by RdDispatcher
 * over the application, and the back protocol runs on its own thread. The back scheduler plays the
 * backend: it answers action updates and sets a handshake on each executed action. When the
 * handshake's result arrives, the backend has a front-end action run and then reports its own
 * result. The test drives RdClientActionPresentationUpdateHost on the Swing thread and checks the
 * update answers, the order of backend events, and the strategy that the front-end action
 * received.
 */
package com.jetbrains.rider.actions

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.InProcessWire
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.ide.model.ActionExecuteSyncHandshake
import com.jetbrains.rd.ide.model.ActionExecutionRequest
import com.jetbrains.rd.ide.model.ActionExecutionStrategy
import com.jetbrains.rd.ide.model.RdActionUpdateState
import com.jetbrains.rd.ide.model.actionsModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.SingleThreadScheduler
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingAction
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.protocol.RdDispatcher
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import com.jetbrains.rider.settings.projectOver
import com.jetbrains.rider.settings.startHost
import com.jetbrains.resharper.model.asEndpoint
import com.jetbrains.resharper.model.awaitTrue
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.util.Collections
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** A front-end action the backend runs: its update is the backend's answer, and running it goes through the backend's handshake. */
class BackendActionExecutionTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `the backend enables the action, runs it, and has the front end run an action of its own meanwhile`() {
    val launcher = startHost(sandbox)
    // One lifetime for both protocols and every backend subscription; terminating it in finally
    // tears them all down.
    val lifetime = LifetimeDefinition()
    try {
      val wires = InProcessWire.pair()
      val front = Protocol("front", Serializers(), Identities(IdKind.Client), RdDispatcher(launcher.application, lifetime), wires.first, lifetime)
      val back = Protocol("back", Serializers(), Identities(IdKind.Server), SingleThreadScheduler(lifetime, "back"), wires.second, lifetime)
      val session = createAppSession(ClientId("backend"), launcher.application, front).apply { registerComponents() }
      val project = launcher.projectOver(front, sandbox.resolve("App.sln"))
      // Filled on the back scheduler's thread and read on the test thread, hence a synchronized
      // list.
      val backendLog = Collections.synchronizedList(ArrayList<String>())
      // The backend's handlers are installed on the back protocol's own thread.
      back.scheduler.queue {
        val model = back.actionsModel
        // Update requests are answered as an endpoint: Enabled only for RunUnitTests, Disabled for
        // any other id.
        model.update.asEndpoint().set { request ->
          if (request.backendActionId == "RunUnitTests") RdActionUpdateState.Enabled else RdActionUpdateState.Disabled
        }
        // execute holds a nullable request; a null value is ignored.
        model.execute.advise(lifetime) { request ->
          if (request == null) return@advise
          backendLog += "execute ${request.backendActionId}"
          val handshake = ActionExecuteSyncHandshake()
          // The handshake set on the request is where both sides answer: the front end through
          // result, the backend through backendResult.
          request.handshake.set(handshake)
          // Once the front end reports ready, the backend first asks it to run ShowTestResults,
          // then fires its own result and clears the handshake.
          handshake.result.advise(lifetime) {
            backendLog += "front end ready"
            model.executeAction.fire(ActionExecutionRequest("ShowTestResults", null, ActionExecutionStrategy.Frontend))
            handshake.backendResult.fire(Unit)
            request.handshake.set(null)
          }
        }
      }
      // Filled by the test action with the strategy found in its data context.
      val performed = Collections.synchronizedList(ArrayList<Any?>())
      ActionManager.getInstance().registerAction("ShowTestResults", object : AnAction("Show Test Results") {
        override fun actionPerformed(e: AnActionEvent) {
          // The strategy of the backend's request reaches the action under predefinedStrategyKey.
          performed += DataManager.getInstance().loadFromDataContext(e.dataContext, BackendDelegatingAction.predefinedStrategyKey)
        }
      })
      val panel = JPanel()
      // A minimal context: the project, a panel as context component, and null for every other
      // key.
      val context = DataContext { key ->
        when (key) {
          CommonDataKeys.PROJECT.name -> project
          PlatformDataKeys.CONTEXT_COMPONENT.name -> panel
          else -> null
        }
      }
      // A new event for each call, with the EditorPopup place and a fresh presentation.
      fun event() = AnActionEvent(null, context, "EditorPopup", Presentation())
      val host = RdClientActionPresentationUpdateHost.getInstance(session)
      val updates = ArrayList<Boolean>()
      SwingUtilities.invokeAndWait {
        updates += host.update("RunUnitTests", event()) // the backend is not loaded yet: not asked
        // From here on, updates are answered by the backend.
        SolutionLifecycleHost.getInstance(project).isBackendLoaded.set(true)
        updates += host.update("RunUnitTests", event())
        updates += host.update("DebugUnitTests", event())
      }
      // False before loading, then the backend's answers: true for RunUnitTests and false for
      // DebugUnitTests.
      assertEquals(listOf(false, true, false), updates)

      SwingUtilities.invokeAndWait { host.execute("RunUnitTests", event()) }
      // The front-end action runs only after the handshake round trip, so poll for it.
      awaitTrue("the front end's action run") { performed.isNotEmpty() }
      // The backend saw the execute request before the front end's readiness.
      assertEquals(listOf("execute RunUnitTests", "front end ready"), backendLog)
      // ActionExecutionStrategy.Frontend arrives as ActionCallStrategy.FrontendOnly.
      assertEquals(listOf(ActionCallStrategy.FrontendOnly), performed)
    }
    finally {
      lifetime.terminate()
    }
  }
}
