/*
 * Adapts Swing's event dispatch thread to the rd IScheduler interface, so actions queued through
 * it run later and in order on that thread.
 */
package com.jetbrains.rider.ui

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import javax.swing.SwingUtilities

@Suppress("unused")
public object SwingScheduler : IScheduler {
  public override val isActive: Boolean
    get() {
      return SwingUtilities.isEventDispatchThread()
    }

  public override val executionOrder: ExecutionOrder
    get() {
      return ExecutionOrder.Sequential
    }

  public override fun flush(): Unit {
    // Waiting on an empty task lets every action queued before it finish first, and invokeAndWait
    // throws if called on the dispatch thread itself.
    SwingUtilities.invokeAndWait {}
  }

  public override fun queue(action: () -> Unit): Unit {
    SwingUtilities.invokeLater { action() }
  }
}
