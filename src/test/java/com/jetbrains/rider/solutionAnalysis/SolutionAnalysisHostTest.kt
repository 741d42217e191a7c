/*
 * Starts a played backend on a one-line solution file and drives the front end's
 * SolutionAnalysisHost through its model. A file id counts as having errors while any of its
 * contexts reports some. Adding the first such context fires errorsRegistered, and removing it
 * fires errorsUnregistered. Setting host.enabled sends a setEnabled request to the backend. A
 * pause taken under a lifetime adds its reason to the backend's pauseReasons until that lifetime
 * ends. The backend applies changes asynchronously, so each check waits on a queue or polls with a
 * ten-second limit.
 */
package com.jetbrains.rider.solutionAnalysis

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rider.model.ResourcesUtilizationMode
import com.jetbrains.rider.model.SolutionAnalysisErrors
import com.jetbrains.rider.model.SolutionAnalysisIdWithContext
import com.jetbrains.rider.model.SolutionAnalysisState
import com.jetbrains.rider.model.solutionAnalysisModel
import com.jetbrains.rider.projectView.PlayedBackend
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SolutionAnalysisHostTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  @Timeout(60)
  fun `a file has errors while any of its contexts shows some, and the front end's requests reach the backend`() {
    val sln = sandbox.resolve("App.sln")
    Files.writeString(sln, "Microsoft Visual Studio Solution File, Format Version 12.00\n")
    val enabledRequests = LinkedBlockingQueue<Boolean>()
    // This runs on the backend before the host is created. It starts analysis disabled and records
    // every setEnabled request into a queue that the test thread can wait on.
    PlayedBackend(sandbox, sln) { solution ->
      val model = solution.solutionAnalysisModel
      model.state.set(SolutionAnalysisState(enabled = false, paused = false, resourceUtilizationMode = ResourcesUtilizationMode.Moderate))
      model.setEnabled.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { enabledRequests.add(it) }
    }.use { played ->
      val host = SolutionAnalysisHost.getInstance(played.project)
      val registered = LinkedBlockingQueue<Int>()
      val unregistered = LinkedBlockingQueue<Int>()
      // The host's signals are subscribed on the event thread, before any backend change, so no
      // registration is missed.
      EventQueue.invokeAndWait {
        host.errorsRegistered.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { registered.add(it) }
        host.errorsUnregistered.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { unregistered.add(it) }
      }

      played.onBackend {
        val errors = played.solution.solutionAnalysisModel.fileErrors
        // File 7 has two contexts: net8.0 with 2 errors and net48 with 0. The file should be
        // registered once, because one context shows errors.
        errors[SolutionAnalysisIdWithContext(7, "net8.0")] = SolutionAnalysisErrors(2)
        errors[SolutionAnalysisIdWithContext(7, "net48")] = SolutionAnalysisErrors(0)
      }
      assertEquals(7, registered.poll(10, TimeUnit.SECONDS))
      EventQueue.invokeAndWait { assertTrue(host.projectItemHasErrors(7)) }

      // Removing the only context with errors unregisters the file, even though the net48 entry
      // with zero errors stays.
      played.onBackend { played.solution.solutionAnalysisModel.fileErrors.remove(SolutionAnalysisIdWithContext(7, "net8.0")) }
      assertEquals(7, unregistered.poll(10, TimeUnit.SECONDS))
      EventQueue.invokeAndWait {
        assertFalse(host.projectItemHasErrors(7))
        // The host reports the disabled state the backend started with, and assigning true should
        // send a request back.
        assertFalse(host.enabled)
        host.enabled = true
      }
      assertEquals(true, enabledRequests.poll(10, TimeUnit.SECONDS))

      val pause = LifetimeDefinition()
      // The reason stays in the backend's set while the pause lifetime is alive. Terminating that
      // lifetime should remove it, leaving the set empty.
      EventQueue.invokeAndWait { host.pause(pause.lifetime, "build") }
      assertEquals(setOf("build"), backendPauseReasons(played) { it.isNotEmpty() })
      EventQueue.invokeAndWait { pause.terminate() }
      assertEquals(emptySet<String>(), backendPauseReasons(played) { it.isEmpty() })
    }
  }

  /** The pause reasons the backend holds, once [until] holds for them. */
  private fun backendPauseReasons(played: PlayedBackend, until: (Set<String>) -> Boolean): Set<String> {
    // The loop polls every 10 ms and returns after ten seconds even if until never held. The
    // caller's assertion then reports the last set it read.
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
      val reasons = played.onBackend { played.solution.solutionAnalysisModel.pauseReasons.toSet() }
      if (until(reasons) || System.currentTimeMillis() > deadline) return reasons
      Thread.sleep(10)
    }
  }
}
