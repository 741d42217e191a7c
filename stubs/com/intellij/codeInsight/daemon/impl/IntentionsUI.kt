// Stand-in for the host platform's IntentionsUI: the project's light bulb of intentions (a project service).
package com.intellij.codeInsight.daemon.impl

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

abstract class IntentionsUI {
  companion object {
    @JvmStatic
    fun getInstance(project: Project): IntentionsUI = project.service()
  }
}
