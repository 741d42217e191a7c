// Stand-in for the host platform's XStackFrame: one frame of an execution stack.
package com.intellij.xdebugger.frame;

import com.intellij.ui.ColoredTextContainer;
import com.intellij.ui.SimpleTextAttributes;

public abstract class XStackFrame {
  public Object getEqualityObject() {
    return null;
  }

  /** Appends how the frame is shown (its function's name) to [component]. */
  public void customizePresentation(ColoredTextContainer component) {
    component.append(toString(), SimpleTextAttributes.REGULAR_ATTRIBUTES);
  }
}
