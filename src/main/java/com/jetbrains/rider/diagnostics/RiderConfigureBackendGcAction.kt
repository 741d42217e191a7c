package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** Opens the dialog of the backend's garbage collector settings. */
class RiderConfigureBackendGcAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {
    RiderConfigureBackendGcDialog(e.project).show()
  }
}
