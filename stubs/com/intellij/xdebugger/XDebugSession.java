// Stand-in for the host platform's XDebugSession: a debug session with listeners that a disposable can remove, and the
// suspend context of its pause.
package com.intellij.xdebugger;

import com.intellij.openapi.Disposable;

public interface XDebugSession {
  String getSessionName();

  boolean isStopped();

  void stop();

  void addSessionListener(XDebugSessionListener listener);

  void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable);

  void removeSessionListener(XDebugSessionListener listener);

  /** The threads of the program where it is paused; null while it runs. */
  com.intellij.xdebugger.frame.XSuspendContext getSuspendContext();
}
