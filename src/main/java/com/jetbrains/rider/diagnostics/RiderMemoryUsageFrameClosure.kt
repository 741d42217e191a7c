package com.jetbrains.rider.diagnostics

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * Closing the memory-usage frame ends its subscriptions and tells the panel, so a later click can
 * open a new frame.
 */
internal class RiderMemoryUsageFrameClosure(
  private val definition: LifetimeDefinition,
  private val frame: RiderMemoryUsageFrame
) : WindowAdapter() {
  override fun windowClosing(e: WindowEvent?) {
    frame.onClose.fire()
    definition.terminate()
  }
}
