// Stand-in for the client layer's permitted modalities: lets protocol messages be handled while a modal
// dialog is open. This headless host's dialogs block only the thread that shows them, so nothing is held back.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.Disposable
import java.awt.Component

class IPermittedModalities {
  fun allowPumpProtocolUnderCurrentModality() {}

  fun allowPumpProtocolForComponent(component: Component?, disposable: Disposable) {}

  companion object {
    private val instance = IPermittedModalities()

    @JvmStatic
    fun getInstance(): IPermittedModalities = instance
  }
}
