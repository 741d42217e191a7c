/*
 * Checks RiderPatchEngineBackendIsFrozenTracker in three phases: before the backend's shell
 * reports initialized, while the back side answers latency calls in time, and after it stops
 * answering. The back side's latency handler answers or stays silent depending on a flag the test
 * switches. The registry sets a 200 timeout and allows the tracker in tests. Both values are reset
 * after each test.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.registry.Registry
import com.intellij.serviceContainer.ComponentManagerImpl
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rider.protocol.ProtocolManager
import kotlinx.coroutines.launch
import com.jetbrains.resharper.model.awaitTrue
import com.jetbrains.rider.document.DocumentSyncTestBase
import com.jetbrains.rider.model.rdShellModel
import com.jetbrains.rider.projectView.SolutionLifecycleHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.EventQueue

/** With a freeze timeout set, the backend counts as frozen until it starts, then whenever its latency call goes unanswered past the timeout. */
class RiderPatchEngineBackendIsFrozenTrackerTest : DocumentSyncTestBase() {
  @Test
  fun `the backend is frozen before it starts and while it does not answer, not while it answers in time`() {
    Registry.get("${RiderPatchEngineBackendIsFrozenTracker.backendIsFrozenKey}.allow.in.tests").setValue(true)
    Registry.get(RiderPatchEngineBackendIsFrozenTracker.backendIsFrozenKey).setValue(200)
    val answer = java.util.concurrent.atomic.AtomicBoolean(true)
    // While answer is true, each call gets a task completed at once. After the switch, each task
    // is never completed, so the call stays unanswered past the timeout.
    pair.back.rdShellModel.syncImpulseToCheckLatency.set { _, _ -> RdTask<Unit>().also { if (answer.get()) it.set(Unit) } }
    (project as ComponentManagerImpl).coroutineScope.launch { ProtocolManager.SessionsFlowInitializer().execute(project) }
    val tracker = RiderPatchEngineBackendIsFrozenTracker.getInstance(session)
    awaitTrue("frozen before the shell is initialized") { tracker.isBackendFrozen() }

    // Both the shell's initialized flag on the back side and the backend-loaded flag on the UI
    // thread are set before the tracker is expected to stop reporting a freeze.
    pair.back.scheduler.queue { pair.back.rdShellModel.initialized.set(true) }
    EventQueue.invokeAndWait { SolutionLifecycleHost.getInstance(project).isBackendLoaded.set(true) }
    awaitTrue("not frozen while the backend answers") { !tracker.isBackendFrozen() }

    answer.set(false)
    awaitTrue("frozen once an answer is late") { tracker.isBackendFrozen() }
    assertTrue(tracker.isBackendFrozen())
  }

  @AfterEach
  fun resetTimeout() {
    // Registry values outlive the test, so the timeout is set back and tracking in tests is turned
    // off again.
    Registry.get(RiderPatchEngineBackendIsFrozenTracker.backendIsFrozenKey).setValue(-1)
    Registry.get("${RiderPatchEngineBackendIsFrozenTracker.backendIsFrozenKey}.allow.in.tests").setValue(false)
  }
}
