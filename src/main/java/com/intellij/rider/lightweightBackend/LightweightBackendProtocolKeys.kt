/*
 * Holds the user-data keys under which the lightweight backend's protocol manager, its error
 * message and a per-project protocol host are stored and read.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.util.Key
import com.jetbrains.rider.protocol.IProtocolHost
import com.jetbrains.rider.protocol.ProtocolManager

internal object LightweightBackendProtocolKeys {
    val lightweightProtocolManagerKey = Key<ProtocolManager>("LightweightBackendProtocolManager")
    val lightweightProtocolManagerErrorKey = Key<String>("LightweightProtocolManagerError")
    val lightweightProtocolHostKey = Key<IProtocolHost>("protocolHost")
}
