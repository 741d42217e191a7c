package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/** The option popup's action that opens the option's documentation. */
class RiderConfigureBackendGcDialogCreatePopupClosure1x2(
  private val descriptor: RiderConfigureBackendGcDialog.OptionDescriptor,
  text: String
) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) = descriptor.openUrl()
}
