// Stand-in for the client layer's permitted modalities of one dispatcher: it lets protocol messages through under the
// modality the calling thread is in, as IPermittedModalities does for the application.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.application.Application

open class PermittedModalitiesImpl(val application: Application) {
  open fun allowPumpProtocolUnderCurrentModality() = IPermittedModalities.getInstance().allowPumpProtocolUnderCurrentModality()
}
