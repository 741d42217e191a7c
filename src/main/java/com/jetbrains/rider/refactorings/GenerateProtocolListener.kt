/*
 * Opens a protocol-backed generate dialog each time the backend sets a non-null generate window
 * model. In unit-test mode or headless environments nothing is subscribed at all.
 */
package com.jetbrains.rider.refactorings

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.util.application
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdclient.protocol.showProtocolBasedDialog
import com.jetbrains.rider.model.refactorings.GenerateViewProviderModel
import com.jetbrains.rider.model.refactorings.GenerateWindowModel
import com.jetbrains.rider.refactorings.Pages.GenerateViewDialog

class GenerateProtocolListener : SolutionExtListener<GenerateViewProviderModel> {
  override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: GenerateViewProviderModel) {
    // Without a UI environment no dialog could be shown, so the subscription is skipped entirely.
    if (application.isUnitTestMode || application.isHeadlessEnvironment) return

    // viewNotNull runs the callback for each non-null value, with a lifetime that ends when that
    // value is replaced or the outer lifetime ends. The dialog is bound to that inner lifetime.
    model.generateWindow.viewNotNull(lifetime) { generateViewLifetime, generateViewModel ->
      showGenerateViewDialog(session, generateViewLifetime, generateViewModel)
    }
  }

  private companion object {
    private fun showGenerateViewDialog(
      session: ClientProjectSession,
      generateViewLifetime: Lifetime,
      generateViewModel: GenerateWindowModel
    ) = showProtocolBasedDialog(GenerateViewDialog(generateViewModel, generateViewLifetime, session.project))
  }
}
