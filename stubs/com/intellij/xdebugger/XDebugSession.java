// Stand-in for the host platform's XDebugSession: a debug session with listeners that a disposable can remove.
package com.intellij.xdebugger;

import com.intellij.openapi.Disposable;

public interface XDebugSession {
  String getSessionName();

  boolean isStopped();

  void stop();

  void addSessionListener(XDebugSessionListener listener);

  void addSessionListener(XDebugSessionListener listener, Disposable parentDisposable);

  void removeSessionListener(XDebugSessionListener listener);
}
