/*
 * When rainbow highlighting settings change, joins the enabled language names into one string and
 * pushes it into the settings model of every open project's protocol.
 */
package com.jetbrains.rider.colorSchemes

import com.intellij.application.options.colors.RainbowStateChangeListener
import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.ProjectManager
import com.jetbrains.rd.ide.model.getSettingsModel
import com.jetbrains.rider.protocol.protocolHost

class RiderRainbowStateChangeListener : RainbowStateChangeListener {
  override fun onRainbowStateChanged(scheme: EditorColorsScheme, rainbowOnLanguages: MutableSet<String>) {
    // joinToString uses ", " by default, so {"C#", "F#"} becomes "C#, F#".
    val rainbowLanguagesString = rainbowOnLanguages.joinToString()

    for (project in ProjectManager.getInstance().openProjects) {
      getSettingsModel(project.protocolHost.protocol).rainbowOnLanguages.set(rainbowLanguagesString)
    }
  }
}
