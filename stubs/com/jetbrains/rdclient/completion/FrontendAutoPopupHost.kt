// Stand-in for the host client's auto-popup host (an application service): takes the backend's requests to open
// completion by themselves in an editor; the product's own host decides what to do with them.
package com.jetbrains.rdclient.completion

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.ide.model.uiautomation.ComponentId
import com.jetbrains.rd.ide.model.CompletionPopupRequestData

open class FrontendAutoPopupHost {
  /** The backend asks for completion in the component of [componentId]; by default the request is only logged. */
  open fun autoPopupRequested(componentId: ComponentId, data: CompletionPopupRequestData) {
    Logger.getInstance(FrontendAutoPopupHost::class.java).info("Auto popup request left unhandled: $data")
  }

  companion object {
    @JvmStatic
    fun getInstance(): FrontendAutoPopupHost = ApplicationManager.getApplication().getService(FrontendAutoPopupHost::class.java)
  }
}
