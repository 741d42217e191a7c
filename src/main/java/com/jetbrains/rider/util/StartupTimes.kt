package com.jetbrains.rider.util

import com.intellij.diagnostic.StartUpMeasurer
import com.intellij.openapi.diagnostic.Logger

/** Logs how long the application had been starting when the step named [key] finished. */
fun Logger.logMeasuredStartupTime(key: String) {
  info("$key: ${StartUpMeasurer.getCurrentTime() / 1_000_000 - StartUpMeasurer.getStartTime() / 1_000_000} ms since start")
}

fun logMeasuredStartupTime(logger: Logger, key: String) = logger.logMeasuredStartupTime(key)
