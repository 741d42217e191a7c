// Stand-in for the RPC platform layer's logger factory: framework log lines go to the host's Logger.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.LogLevel
import com.jetbrains.rd.util.Logger

/**
 * Sends each framework log call to the host Logger of the same category; levels above Debug are
 * always reported enabled.
 */
object IdeaRdLoggerFactor : ILoggerFactory {
  override fun getLogger(category: String): Logger = object : Logger {
    private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(category)

    override fun isEnabled(level: LogLevel) = when (level) {
      LogLevel.Trace -> logger.isTraceEnabled
      LogLevel.Debug -> logger.isDebugEnabled
      else -> true
    }

    override fun log(level: LogLevel, message: Any?, throwable: Throwable?) {
      val text = message?.toString()
      when (level) {
        LogLevel.Trace -> logger.trace(text)
        LogLevel.Debug -> logger.debug(text, throwable)
        LogLevel.Info -> logger.info(text, throwable)
        LogLevel.Warn -> logger.warn(text, throwable)
        LogLevel.Error, LogLevel.Fatal -> logger.error(text, throwable)
      }
    }
  }
}
