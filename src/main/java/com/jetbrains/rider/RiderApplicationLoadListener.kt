package com.jetbrains.rider

import com.intellij.ide.ApplicationLoadListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Path

open class RiderApplicationLoadListener : ApplicationLoadListener {
  companion object {
    /**
     * Volatile so the flag written during startup is seen by other threads that read it.
     */
    @Volatile
    var isDisabled: Boolean = false

    const val WAIT_FOR_BACKEND_SHUTDOWN_PROPERTY: String = "waitForBackendShutdown"
  }

  private val logger = Logger.getInstance(RiderApplicationLoadListener::class.java)

  override suspend fun beforeApplicationLoaded(application: Application, configPath: Path, args: List<String>) {
    if (args.firstOrNull() == "update") {
      // Rider is started in the update mode. No need to start the backend.
      isDisabled = true
      logger.info("Rider started in plugin update mode, will not start the backend.")
      return
    }
    beforeApplicationLoaded(application, configPath)
  }

  open suspend fun beforeApplicationLoaded(application: Application, configPath: Path) {
    application.service<ReSharperBackendLauncher>().launchBackend(application, configPath)
  }
}
