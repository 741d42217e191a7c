// Stand-in for the host platform's InlayHintsSwitch: the global on/off switch of inlay hints.
package com.intellij.codeInsight.hints

import com.intellij.openapi.project.Project

interface InlayHintsSwitch {
  fun isEnabled(project: Project): Boolean
  fun setEnabled(project: Project, value: Boolean)
}
