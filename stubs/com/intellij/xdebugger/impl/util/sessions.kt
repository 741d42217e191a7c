// Stand-in for the host platform's debug session utilities: an action run once the session stops.
package com.intellij.xdebugger.impl.util

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener

/** Runs [action] when [session] stops, at once when it has stopped already. */
fun notifyOnSessionStopped(session: XDebugSession, action: () -> Unit) {
  if (session.isStopped) return action()
  session.addSessionListener(object : XDebugSessionListener {
    override fun sessionStopped() {
      session.removeSessionListener(this)
      action()
    }
  })
}
