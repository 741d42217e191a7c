// Stand-in for the host platform's XExecutionStack: a thread's stack in a paused debug session.
package com.intellij.xdebugger.frame;

import java.util.List;

public abstract class XExecutionStack {
  private final String myDisplayName;

  protected XExecutionStack(String displayName) {
    myDisplayName = displayName;
  }

  public String getDisplayName() {
    return myDisplayName;
  }

  public abstract XStackFrame getTopFrame();

  /** Gives the container the stack's frames from [firstFrameIndex] on, innermost first; the top frame alone unless a debugger knows more. */
  public void computeStackFrames(int firstFrameIndex, XStackFrameContainer container) {
    XStackFrame top = getTopFrame();
    container.addStackFrames(top == null || firstFrameIndex > 0 ? List.of() : List.of(top), true);
  }

  /** Where a stack's frames are given, a batch at a time. */
  public interface XStackFrameContainer {
    void addStackFrames(List<? extends XStackFrame> stackFrames, boolean last);

    default void errorOccurred(String errorMessage) {
    }
  }
}
