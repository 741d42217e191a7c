package com.jetbrains.rider.protocol

import com.intellij.openapi.util.Key

/**
 * Keys for user data that attach protocol objects to the application or a project, or hold the
 * reason none could be made.
 */
object ProtocolKeys {
  val protocolManagerKey = Key<ProtocolManager>("ProtocolManager")
  val protocolManagerErrorKey = Key<String>("ProtocolManagerError")
  val protocolHostKey = Key<IProtocolHost>("ProtocolHost")
}
