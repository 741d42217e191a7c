package com.jetbrains.rider

import com.intellij.openapi.application.Application
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rider.protocol.ReSharperProcess
import java.nio.file.Path

/**
 * The step before the backend is launched: reads the plug-ins' backend parts (ReSharperProcess's
 * additional info, computed once) on a pooled thread, so the launch finds them ready.
 */
object RiderApplicationPreloadListener {
  private val logger = Logger.getInstance(RiderApplicationPreloadListener::class.java)

  fun beforeRiderLoaded(application: Application, configPath: Path) {
    logger.info("Preloading backend plugin info, config path $configPath")
    application.executeOnPooledThread { ReSharperProcess.additionalInfo }
  }
}
