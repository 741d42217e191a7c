// Stand-in for the host platform's XStackFrame: one frame of an execution stack.
package com.intellij.xdebugger.frame;

public abstract class XStackFrame {
  public Object getEqualityObject() {
    return null;
  }
}
