// Stand-in for the host platform's CodeStyleSettingsManager: tells a project's listeners its code style changed.
package com.intellij.psi.codeStyle

import com.intellij.openapi.project.Project

class CodeStyleSettingsManager private constructor(private val project: Project) {
  /** Tells the project's CodeStyleSettingsListeners that its settings changed (for the whole project). */
  fun notifyCodeStyleSettingsChanged() {
    project.messageBus.syncPublisher(CodeStyleSettingsListener.TOPIC).codeStyleSettingsChanged(CodeStyleSettingsChangeEvent(project, null))
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): CodeStyleSettingsManager = CodeStyleSettingsManager(project)
  }
}
