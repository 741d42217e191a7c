// Stand-in for the host platform's own inlay hints switch: one application-wide setting, on until switched off.
package com.intellij.codeInsight.hints

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.project.Project

class InlayHintsProviderSwitch : InlayHintsSwitch {
  override fun isEnabled(project: Project): Boolean = PropertiesComponent.getInstance().getBoolean(KEY, true)

  override fun setEnabled(project: Project, value: Boolean) {
    PropertiesComponent.getInstance().setValue(KEY, value.toString())
  }

  private companion object {
    const val KEY = "inlay.hints.enabled"
  }
}
