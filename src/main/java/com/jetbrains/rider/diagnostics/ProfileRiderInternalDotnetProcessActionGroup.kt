/*
 * An action group whose displayed text is built by inserting the product name into a bundle
 * template.
 */
package com.jetbrains.rider.diagnostics

import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationNamesInfo
import com.jetbrains.rider.settings.RdClientDotnetBundle

class ProfileRiderInternalDotnetProcessActionGroup : DefaultActionGroup() {
  init {
    // The text comes from a function reference, so it is produced from the template whenever the
    // presentation asks for it.
    templatePresentation.setText(::buildActionText)
  }

  private fun buildActionText(): String = RdClientDotnetBundle.message("group.ProfileRiderInternalDotnetProcess.text.template",
                                                                       ApplicationNamesInfo.getInstance().productName)
}
