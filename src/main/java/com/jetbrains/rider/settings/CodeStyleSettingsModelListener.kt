/*
 * Reacts to the backend's code style settings model for a solution. Whenever its
 * configure-formatting property holds a model, a protocol-based formatting dialog is shown for the
 * session's project. On each change to the backend's pages map, the whole map is copied into the
 * project's custom code style settings.
 */
package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.CodeStyleSettingsModel
import com.jetbrains.rd.ide.model.ConfigureFormattingRdModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.protocol.showProtocolBasedDialog
import com.jetbrains.rider.settings.codeStyle.ConfigureFormattingDialog

private fun showConfigureFormattingDialog(session: ClientProjectSession, lifetime: Lifetime, model: ConfigureFormattingRdModel) {
  val dialog = ConfigureFormattingDialog(model, lifetime, session.project)
  showProtocolBasedDialog(dialog)
}

class CodeStyleSettingsModelListener : SolutionExtListener<CodeStyleSettingsModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: CodeStyleSettingsModel) {
    // The lifetime passed in ends when this value is replaced or cleared, so each dialog is bound
    // to the one model it shows.
    model.configureFormattingDialog.viewNotNull(lifetime) { lt, formattingModel ->
      showConfigureFormattingDialog(session, lt, formattingModel)
    }
    // The backend's code style pages become the tabs of the project's code style page.
    model.pages.advise(lifetime) {
      CodeStyle.getSettings(session.project).getCustomSettings(RiderCustomCodeStyleSettings::class.java).pages = model.pages.toMap()
    }
  }
}
