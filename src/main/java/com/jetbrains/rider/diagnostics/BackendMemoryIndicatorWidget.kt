/*
 * Shows a status-bar widget under the id RiderMemory whose component is a RiderMemoryUsagePanel,
 * built lazily on first access. Installing and disposing the widget pass to that panel first, then
 * run the default widget behaviour.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBar

import javax.swing.JComponent

class BackendMemoryIndicatorWidget(project: Project) : CustomStatusBarWidget {
  companion object {
    const val WIDGET_ID: String = "RiderMemory"
  }

  override fun ID(): String {
    return WIDGET_ID
  }

  private val panel by lazy { RiderMemoryUsagePanel(project) }

  override fun getComponent(): JComponent {
    return panel
  }

  override fun install(statusBar: StatusBar) {
    panel.install()
    super<CustomStatusBarWidget>.install(statusBar)
  }

  override fun dispose() {
    panel.dispose()
    super<CustomStatusBarWidget>.dispose()
  }
}
