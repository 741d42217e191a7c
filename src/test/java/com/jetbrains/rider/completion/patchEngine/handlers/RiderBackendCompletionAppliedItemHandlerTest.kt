/*
 * Starts a headless host application in unit test mode inside a temp sandbox and builds a patch
 * handler context. The context runs over an app session and holds a patch with one
 * completion-applied step. Two handlers are registered at the extension point, and the first one
 * throws. The applied-item handler's perform must still reach the second handler, in registration
 * order, with the same step and context. The launcher is quit in a finally block so that a failing
 * assertion still shuts the application down.
 */
package com.jetbrains.rider.completion.patchEngine.handlers

import com.intellij.codeWithMe.ClientId
import com.intellij.idea.HostLauncher
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RiderCompletionAppliedStep
import com.jetbrains.rdclient.client.createAppSession
import com.jetbrains.rdclient.engine.handlers.FrontendRdPatchHandlerContext
import com.jetbrains.rdclient.requests.PatchItemOperationType
import com.jetbrains.resharper.model.ProtocolPair
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path

class RiderBackendCompletionAppliedItemHandlerTest {
  @TempDir
  lateinit var sandbox: Path

  @Test
  fun `an applied completion step reaches every registered handler, past one that fails`() {
    // The config, system and log paths are set before the launcher starts, so everything it writes
    // goes under the temp dir.
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    // Launcher output goes to a stream that is never read.
    val launcher = HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).apply { start(listOf("update")) }
    try {
      // use closes the protocol pair when the block exits, even on failure.
      ProtocolPair().use { pair ->
        val step = RiderCompletionAppliedStep()
        val context = FrontendRdPatchHandlerContext(createAppSession(ClientId("backend"), launcher.application, pair.front),
                                                    RdPatch(listOf(step)), PatchItemOperationType.Perform, null)
        val seen = mutableListOf<String>()
        val point = com.intellij.openapi.extensions.ExtensionPointName<IRiderBackendCompletionAppliedHandler>(
          "com.intellij.rider.backendCompletionAppliedHandler").point
        point.registerExtension(object : IRiderBackendCompletionAppliedHandler {
          override fun handle(item: RiderCompletionAppliedStep, context: FrontendRdPatchHandlerContext) {
            // Recorded before the throw, so the list shows that the failing handler ran.
            seen += "first"
            // If this exception escaped perform, the test would fail before reaching the
            // assertion.
            throw IllegalStateException("handler failure")
          }
        })
        point.registerExtension(object : IRiderBackendCompletionAppliedHandler {
          override fun handle(item: RiderCompletionAppliedStep, context: FrontendRdPatchHandlerContext) {
            // Identity checks: the handler must receive the very step passed to perform, and a
            // context whose patch holds just that step.
            if (item === step && context.patch.changes.single() === step) seen += "second"
          }
        })

        RiderBackendCompletionAppliedItemHandler().perform(step, context)
        // List equality also checks order: first, then second.
        assertEquals(listOf("first", "second"), seen)
      }
    }
    finally {
      launcher.quit()
    }
  }
}
