/*
 * Runs once at construction. It routes the "protocol" logger to frontend-protocol.log in the IDE
 * log directory at FINER level, registers IdeaRdLoggerFactor as the rd logger factory and then
 * initializes the protocol manager unless the application load listener is disabled.
 */
package com.jetbrains.rider.protocol

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.RollingFileHandler
import com.jetbrains.rd.platform.util.IdeaRdLoggerFactor
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import com.jetbrains.rider.RiderApplicationLoadListener
import java.nio.file.Paths
import java.util.logging.Level
import java.util.logging.Logger

class ProtocolManagerInitializer {

    private val protocolLogger = Logger.getLogger("protocol")

    init {
        val protocolLogPath = Paths.get(PathManager.getLogPath(), "frontend-protocol.log")
        val handler = RollingFileHandler(protocolLogPath, 50000000, 6, false, null)
        handler.formatter =  ProtocolLogFormatter()
        handler.level = Level.FINER
        // Turning off parent handlers keeps protocol records in their own file and out of the main
        // IDE log.
        protocolLogger.useParentHandlers = false
        protocolLogger.addHandler(handler)

        // The rd logger factory is pushed before init(), so logging from rd during host
        // initialization already goes through it.
        Statics<ILoggerFactory>().push(IdeaRdLoggerFactor)
        com.intellij.openapi.diagnostic.Logger.getInstance(ProtocolManagerInitializer::class.java).info("Initialize protocol manager...")

        if (!RiderApplicationLoadListener.isDisabled) {
          ApplicationManager.getApplication().protocolManager.init()
        }
    }
}
