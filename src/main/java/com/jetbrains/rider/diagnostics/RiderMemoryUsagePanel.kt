/*
 * Status-bar text panel that shows the backend's memory usage. install enables the indicator,
 * subscribes to its state and adds the mouse listener; dispose reverses these steps; both run on
 * the UI thread. Each install takes a fresh lifetime from SequentialLifetimes, which ends the
 * previous one, so repeated installs do not stack subscriptions. A left click requests a GC, and a
 * middle click opens at most one detail frame.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchOnUi
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.wm.impl.status.TextPanel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rider.model.RdMemoryUsageState
import com.jetbrains.rider.model.diagnosticsModel
import com.jetbrains.rider.projectView.solution

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.SwingUtilities

import kotlinx.coroutines.Job

class RiderMemoryUsagePanel(private val project: Project) : TextPanel() {
  /**
   * Child of the project lifetime; each next() call terminates the definition returned before it.
   */
  private val sequentialLifetimes = SequentialLifetimes(project.lifetime)
  private var currentLifetime: Lifetime? = null
  private var currentFrame: RiderMemoryUsageFrame? = null
  private val rdIndicator = project
    .solution
    .diagnosticsModel
    .memoryUsageIndicator

  fun install() {
    val definition = sequentialLifetimes.next()
    currentLifetime = definition
    definition.launchOnUi {
      rdIndicator.isEnabled.set(true)
      // This subscription is bound to the install lifetime and ends when the next install or
      // dispose terminates it.
      rdIndicator.state.advise(definition) { update(it) }
      addMouseListener(mouseListener)
    }
  }

  fun dispose() {
    (currentLifetime ?: project.lifetime).launchOnUi {
      removeMouseListener(mouseListener)
      rdIndicator.isEnabled.set(false)
      sequentialLifetimes.terminateCurrent()
    }
  }

  /**
   * Runs in the project lifetime rather than the install lifetime; the tooltip uses <br> so the
   * detailed text shows as separate lines.
   */
  fun update(state: RdMemoryUsageState): Job = project.lifetime.launchOnUi {
    text = RiderMemoryUsagePresenter.getStatusBarText(state)
    toolTipText = RiderMemoryUsagePresenter.getDetailedText(state, "<br>", true)
    updateUI()
  }

  private fun openFrame() {
    val parent = currentLifetime
    // Requires install to have set currentLifetime; a middle click while a frame is already open
    // does nothing.
    if (currentFrame == null && parent != null) {
      val definition = parent.createNested()
      val frame = RiderMemoryUsageFrame(definition, rdIndicator)
      // On close the field is cleared first, so a later middle click can open a new frame, and
      // then the nested lifetime is terminated, which also ends the frame's own subscriptions.
      frame.onClose.advise(definition, ::clearCurrentFrame)
      frame.onClose.advise(definition) { definition.terminate() }
      currentFrame = frame
    }
  }


  private val mouseListener = object : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent?) {
      // The two button checks are independent, so a single click could trigger both actions if
      // both tests pass.
      if (SwingUtilities.isMiddleMouseButton(e)) {
        openFrame()
      }
      if (SwingUtilities.isLeftMouseButton(e)) {
        rdIndicator.gcCollect.fire()
      }
    }
  }

  private fun clearCurrentFrame(unit: Unit) {
    currentFrame = null
  }
}
