// Stand-in for the host platform's XDebugSessionListener: told of a debug session's pauses, resumes, frame changes and stop.
package com.intellij.xdebugger;

import java.util.EventListener;

public interface XDebugSessionListener extends EventListener {
  default void sessionPaused() {
  }

  default void sessionResumed() {
  }

  default void sessionStopped() {
  }

  default void stackFrameChanged() {
  }
}
