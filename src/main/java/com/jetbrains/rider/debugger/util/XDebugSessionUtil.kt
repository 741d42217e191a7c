/*
 * Ties IntelliJ debug sessions to rd lifetimes. Listeners added through advise go away when the
 * given lifetime ends, and adviseOnFrameChanged forwards each new current stack and frame.
 * createLifetime yields a lifetime that ends once the session stops, with termination run on the
 * dispatch thread.
 */
package com.jetbrains.rider.debugger.util

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.util.application
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.util.notifyOnSessionStopped
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

fun XDebugSession.advise(lifetime: Lifetime, listener: XDebugSessionListener)
{
  // The nested disposable is disposed when the lifetime ends, which removes the listener from the
  // session.
  addSessionListener(listener, lifetime.createNestedDisposable())
}

fun XDebugSession.adviseOnFrameChanged(lifetime: Lifetime, action: (XExecutionStack, XStackFrame) -> Unit) {

  advise(lifetime,
         object: XDebugSessionListener {
           override fun stackFrameChanged() {
             // A frame change is passed on only for an XDebugSessionImpl that has both a current
             // stack and a current frame; otherwise the event is dropped.
             val session = this@adviseOnFrameChanged as? XDebugSessionImpl ?: return
             val stack = session.currentExecutionStack ?: return
             val currentStackFrame = session.currentStackFrame ?: return
             action(stack, currentStackFrame)
           }
         })
}

fun XDebugSession.createLifetime(parentLifetime: Lifetime? = null): Lifetime {
  // With no parent the lifetime hangs off Lifetime.Eternal, so only the session stopping ends it.
  val definition = (parentLifetime ?: Lifetime.Eternal).createNested()
  notifyOnSessionStopped(this) { definition.terminateLifetimeSafely() }
  return definition.lifetime
}

private fun LifetimeDefinition.terminateLifetimeSafely() {
  // Terminates directly when already on the dispatch thread, otherwise queues the termination
  // there through invokeLater.
  if (application.isDispatchThread)
    terminate()
  else
    application.invokeLater { terminateLifetime() }
}

private fun LifetimeDefinition.terminateLifetime() {
  terminate()
}
