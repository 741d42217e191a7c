/*
 * Adds a cache option to the platform's cache invalidation flow: when it is chosen, every
 * connected protocol session is asked to drop its caches, and a flag is set so that caches are
 * also cleared on the next start.
 */
package com.jetbrains.rider.ideaInterop

import com.intellij.ide.caches.CachesInvalidator
import com.intellij.util.getApplication
import com.jetbrains.rider.protocol.ReSharperBackendPresenter
import com.jetbrains.rider.protocol.ReSharperProcessBase
import com.jetbrains.rider.protocol.components.ShellHost
import com.jetbrains.rider.protocol.protocolManager
import com.jetbrains.rider.settings.RdClientDotnetBundle

class RiderCachesInvalidator : CachesInvalidator() {
  override fun getDescription(): String {
    // The option label comes from the bundle with the backend name filled in.
    return RdClientDotnetBundle.message("checkbox.resharper.caches.template", ReSharperBackendPresenter.backendName)
  }

  override fun invalidateCaches() {
    val protocolManager = getApplication().protocolManager
    protocolManager.protocolHosts.forEach {
      // Each protocol host has its own session, so each session's ShellHost is told separately.
      ShellHost.getInstance(it.session).invalidateCaches()
    }

    ReSharperProcessBase.invalidateCachesOnNextRiderStart()
  }
}
