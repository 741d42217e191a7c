// Stand-in for the host platform's IdeEventQueue: hands AWT events to the components they are meant for.
package com.intellij.ide;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Component;

public final class IdeEventQueue {
  private static final IdeEventQueue ourInstance = new IdeEventQueue();

  public static IdeEventQueue getInstance() {
    return ourInstance;
  }

  /** Runs the events waiting in the UI queue: on the UI thread, one by one; elsewhere, waits until the UI thread has run them. */
  public void flushQueue() {
    if (!EventQueue.isDispatchThread()) {
      try {
        EventQueue.invokeAndWait(() -> { });
      }
      catch (Exception ignored) {
      }
      return;
    }
    EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
    while (queue.peekEvent() != null) {
      AWTEvent event;
      try {
        event = queue.getNextEvent();
      }
      catch (InterruptedException e) {
        return;
      }
      if (event instanceof ActiveEvent active) active.dispatch();
      else defaultDispatchEvent(event);
    }
  }

  /** Dispatches the event to its source component the ordinary way, past any action matching. */
  public void defaultDispatchEvent(AWTEvent e) {
    if (e.getSource() instanceof Component component) component.dispatchEvent(e);
  }

  /** A nested loop of the UI queue: enter() runs the UI events until exit() is called. */
  public java.awt.SecondaryLoop createSecondaryLoop() {
    return Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
  }

  /** The event the UI thread is dispatching now; null when none. */
  public AWTEvent getTrueCurrentEvent() {
    return EventQueue.getCurrentEvent();
  }

  private final com.intellij.openapi.keymap.impl.IdeKeyEventDispatcher myKeyEventDispatcher = new com.intellij.openapi.keymap.impl.IdeKeyEventDispatcher();

  /** What matches key events to the shortcuts of actions. */
  public com.intellij.openapi.keymap.impl.IdeKeyEventDispatcher getKeyEventDispatcher() {
    return myKeyEventDispatcher;
  }
}
