/*
 * Checks two debugger helpers. The first is that a frame-change subscription tied to a lifetime
 * sees changes only until that lifetime ends, and that a lifetime created from a session ends when
 * the session stops. The second is that the evaluation mode presets range from the empty set to
 * every mode. The first test needs the launcher started, so that a debug session can be created.
 */
package com.jetbrains.rider.debugger.util

import com.intellij.idea.HostLauncher
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rider.model.ExpressionEvaluationMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.EventQueue
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.EnumSet

class DebuggerUtilTest {
  @TempDir
  lateinit var sandbox: Path

  private class Frame : XStackFrame()
  /**
   * Returns the one frame it was given as its top frame.
   */
  private class Stack(private val top: XStackFrame) : XExecutionStack("Main thread") {
    override fun getTopFrame() = top
  }

  @Test
  fun `frame changes reach the action while its lifetime lives, and a session's lifetime ends when it stops`() {
    System.setProperty("idea.config.path", sandbox.resolve("config").toString())
    System.setProperty("idea.system.path", sandbox.resolve("system").toString())
    System.setProperty("idea.log.path", sandbox.resolve("log").toString())
    HostLauncher(PrintStream(ByteArrayOutputStream(), true), unitTestMode = true).start(listOf("update"))
    val session = XDebugSessionImpl("Debug App")
    val seen = mutableListOf<Pair<XExecutionStack, XStackFrame>>()
    val listening = LifetimeDefinition()
    // Each frame change is recorded as a stack and frame pair while the listening lifetime lives.
    session.adviseOnFrameChanged(listening) { stack, frame -> seen += stack to frame }
    val frame = Frame()
    val stack = Stack(frame)
    session.setCurrentStackFrame(stack, frame)
    // After this point the second frame change must not be recorded.
    listening.terminate()
    session.setCurrentStackFrame(stack, Frame())
    assertEquals(listOf(stack to frame), seen)

    val sessionLifetime = session.createLifetime()
    // The session is stopped on the event-dispatch thread.
    EventQueue.invokeAndWait { session.stop() }
    assertFalse(sessionLifetime.isAlive)
  }

  @Test
  fun `evaluation mode presets widen from none to every side effect`() {
    // The presets are EnumSets: none, only Properties, and every constant of the enum.
    assertTrue(ExpressionEvaluationMode.NoSideEffects.isEmpty())
    assertEquals(EnumSet.of(ExpressionEvaluationMode.Properties), ExpressionEvaluationMode.OnlyPropertiesAllowed)
    assertEquals(EnumSet.allOf(ExpressionEvaluationMode::class.java), ExpressionEvaluationMode.AllSideEffects)
  }
}
