package com.jetbrains.rider.settings

import com.intellij.openapi.project.Project

/** The project of the settings dialog RiderSettingsDialogFactory is building, set only while it builds one. */
object RiderSettingsDialogFactoryCookie {
  var project: Project? = null
}
