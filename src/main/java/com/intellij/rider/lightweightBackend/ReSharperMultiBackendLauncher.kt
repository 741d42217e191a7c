/*
 * Extends the standard backend launcher so that, after the regular backend starts, a second launch
 * runs through a helper built from the lightweight manager key and factory. For each project,
 * launchLightweightBackend then gets a lightweight session from the application-level manager and
 * links it with the project's original session, so each side can find the other through session
 * user data.
 */
package com.intellij.rider.lightweightBackend

import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rider.ReSharperBackendLauncher
import com.jetbrains.rider.protocol.ProtocolManager
import com.jetbrains.rider.protocol.protocolHost
import java.nio.file.Path

class ReSharperMultiBackendLauncher : ReSharperBackendLauncher() {
  override fun launchBackend(application: Application, configPath: Path) {
    super.launchBackend(application, configPath)
    launchReSharperBackend(application,
                           configPath,
                           ProtocolLauncherHelper(
                             LightweightBackendProtocolKeys.lightweightProtocolManagerKey,
                             lightweightBackendProtocolManagerFactory
                           ))
  }

  fun launchLightweightBackend(project: Project){
      // Returns early when the feature is off, so no lightweight session is created or linked.
      if (!isLightweightBackendEnabled()) return
      val originalAppSession = project.protocolHost.session
      val lightweightAppSession = application.lightweightProtocolManager.getOrCreate(project)
      // Link the original and the lightweight sessions to each other
      lightweightAppSession.session.putUserData(RiderLightweightBackendProtocolManager.originalAppSessionKey, originalAppSession)
      originalAppSession.putUserData(RiderLightweightBackendProtocolManager.lightweightAppSessionKey, lightweightAppSession.session)
  }

  /**
   * Open so a subclass can supply another manager; createProtocolManager builds a
   * RiderLightweightBackendProtocolManager bound to the given lifetime.
   */
  open class RiderLightweightBackendProtocolManagerFactory : ProtocolManagerFactory() {
    override fun createProtocolManager(application: Application, componentLifetime: Lifetime): ProtocolManager {
      return RiderLightweightBackendProtocolManager(application, componentLifetime)
    }
  }

  companion object {
    private val lightweightBackendProtocolManagerFactory = RiderLightweightBackendProtocolManagerFactory()
  }
}
