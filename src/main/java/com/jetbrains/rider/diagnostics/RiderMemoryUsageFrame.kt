/*
 * Always-on-top window that shows the detailed memory-usage text from the indicator and rewrites
 * it on every state change. Its window listener and state subscription share a lifetime nested
 * under the caller's, and that nested lifetime is handed to RiderMemoryUsageFrameClosure together
 * with the frame. onClose is the signal that owners subscribe to.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.util.ui.JBDimension
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rider.model.RdMemoryUsageIndicator
import com.jetbrains.rider.model.RdMemoryUsageState
import com.jetbrains.rider.settings.RdClientDotnetBundle

import java.awt.BorderLayout

import javax.swing.JFrame
import javax.swing.JTextArea

class RiderMemoryUsageFrame(lifetime: Lifetime, rdIndicator: RdMemoryUsageIndicator) :
  JFrame(RdClientDotnetBundle.message("memory.usage")) {

  val onClose = Signal<Unit>()

  init {
    preferredSize = JBDimension(300, 300)
    val area = JTextArea("")
    contentPane.add(area, BorderLayout.CENTER)

    isAlwaysOnTop = true
    pack()

    // The state subscription ends when either this nested lifetime or the caller's lifetime ends.
    val definition = lifetime.createNested()
    addWindowListener(RiderMemoryUsageFrameClosure(definition, this))

    // Each new state replaces the whole text, with lines separated by newlines.
    rdIndicator.state.advise(definition.lifetime) {
      showUsageText(area, it)
    }

    // The frame is made visible only after layout and the subscription are set up.
    isVisible = true
  }

  private fun showUsageText(area: JTextArea, state: RdMemoryUsageState) {
    area.text = RiderMemoryUsagePresenter.getDetailedText(state, "\n")
  }
}
