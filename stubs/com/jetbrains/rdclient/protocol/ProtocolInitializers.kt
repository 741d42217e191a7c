// Stand-in for the front-end client layer's protocol start-up hooks, registered in the plug-in descriptor.
package com.jetbrains.rdclient.protocol

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers

/** Runs once a protocol host is initialized. */
interface FrontendProtocolInitializer {
  fun initialize(protocol: IProtocol)

  companion object {
    val EP_NAME = ExtensionPointName<FrontendProtocolInitializer>("com.intellij.rdclient.frontendProtocolInitializer")
  }
}

/** Registers serializers on a new protocol before anything is bound on it. */
interface RdStartUpSerializerRegistrar {
  fun register(serializers: ISerializers)

  companion object {
    val EP_NAME = ExtensionPointName<RdStartUpSerializerRegistrar>("com.intellij.rdclient.startUpSerializerRegistrar")
  }
}
