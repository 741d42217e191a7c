// Stand-in for the host platform's IdeEventQueue: hands AWT events to the components they are meant for.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.Component;

public final class IdeEventQueue {
  private static final IdeEventQueue ourInstance = new IdeEventQueue();

  public static IdeEventQueue getInstance() {
    return ourInstance;
  }

  /** Dispatches the event to its source component the ordinary way, past any action matching. */
  public void defaultDispatchEvent(AWTEvent e) {
    if (e.getSource() instanceof Component component) component.dispatchEvent(e);
  }
}
