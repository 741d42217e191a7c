/*
 * Opens the settings dialog when the backend requests it over the project's protocol model. An
 * open request shows the settings with the requested layer put into the shared companion state
 * during the call, then puts the previous layer back. A page request opens that page directly and,
 * in internal mode, prints how long the dialog took to appear.
 */
package com.jetbrains.rider.settings

import com.intellij.ide.actions.ShowSettingsAction
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.ProtocolSubscribedProjectComponent
import com.jetbrains.rider.model.SettingsLayer
import com.jetbrains.rider.model.optionsUtils
import com.jetbrains.rider.protocol.protocol
import javax.swing.SwingUtilities

class OptionsUtilsHost(project: Project) : ProtocolSubscribedProjectComponent(project) {
  companion object {
    /**
     * Companion state, so one value is shared by every project's instance and read while settings
     * are opened.
     */
    var layer: SettingsLayer? = null
    var allowManageLayer: Boolean = true
    var allowSchemeSupport: Boolean = false
    val LowPriorityIdeaSettingsLayer = SettingsLayer("LowPriorityIdeaSettings", "LowPriorityIdeaSettings")

    private fun openSettingsWithLayer(project: Project, forLayer: SettingsLayer?) {
      val oldLayer = layer
      // The swap spans only the perform call, so settings code that reads the layer while opening
      // sees the requested one.
      layer = forLayer
      ShowSettingsAction.perform(project)
      layer = oldLayer
    }

    private fun openSettingsPage(project: Project, page: String) {
      val start = System.nanoTime()
      // Queued on the Swing event queue before the dialog opens, so it runs only once the dialog
      // lets events through; a gap of 250,000,000 ns prints 250 ms.
      SwingUtilities.invokeLater { logSettingsDialogTime(start) }
      ShowSettingsUtil.getInstance().showSettingsDialog(project, page)
    }

    private fun logSettingsDialogTime(start: Long) {
      val end = System.nanoTime()
      if (ApplicationManagerEx.getApplicationEx().isInternal)
        println("Displaying settings dialog took ${(end - start) / 1_000_000} ms")
    }
  }

  init {
    val optionsUtils = project.protocol.optionsUtils

    optionsUtils.open.advise(projectComponentLifetime) { forLayer ->
      openSettingsWithLayer(project, forLayer)
    }

    optionsUtils.openPage.advise(projectComponentLifetime) { page ->
      openSettingsPage(project, page)
    }
  }
}
