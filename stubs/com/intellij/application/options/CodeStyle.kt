// Stand-in for the host platform's CodeStyle: the code style settings of a project (one set per project here).
package com.intellij.application.options

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.psi.codeStyle.CodeStyleSettings

object CodeStyle {
  @Service(Service.Level.PROJECT)
  class ProjectSettingsHolder {
    val settings = CodeStyleSettings()
  }

  @JvmStatic
  fun getSettings(project: Project): CodeStyleSettings = project.getService(ProjectSettingsHolder::class.java)!!.settings
}
