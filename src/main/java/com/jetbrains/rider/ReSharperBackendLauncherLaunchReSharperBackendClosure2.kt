package com.jetbrains.rider

import com.intellij.openapi.application.ApplicationListener
import com.jetbrains.rider.protocol.ProtocolManager

/**
 * When the application exits, waits for each backend process to end before the hosts' lifetimes are
 * terminated.
 */
internal class ReSharperBackendLauncherLaunchReSharperBackendClosure2(private val protocolManager: ProtocolManager) : ApplicationListener {
  override fun applicationExiting() = protocolManager.forceShutdown()
}
