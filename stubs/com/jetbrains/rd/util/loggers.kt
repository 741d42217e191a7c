// Stand-in for the RPC framework's logger shortcuts: a logger named after a class, and logging an error.
package com.jetbrains.rd.util

/** The logger of [T]'s category, through the factory in force (the host's Logger when none is pushed). */
inline fun <reified T : Any> getLogger(): Logger =
  getLogger(T::class.java.name) ?: object : Logger {
    private val logger = com.intellij.openapi.diagnostic.Logger.getInstance(T::class.java)
    override fun isEnabled(level: LogLevel) = true
    override fun log(level: LogLevel, message: Any?, throwable: Throwable?) =
      if (level == LogLevel.Error || level == LogLevel.Fatal) logger.error(message?.toString(), throwable) else logger.info(message?.toString(), throwable)
  }

fun Logger.error(throwable: Throwable) = log(LogLevel.Error, throwable.message, throwable)

fun Logger.error(message: Any?, throwable: Throwable? = null) = log(LogLevel.Error, message, throwable)
