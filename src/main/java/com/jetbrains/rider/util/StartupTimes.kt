package com.jetbrains.rider.util

import com.intellij.diagnostic.StartUpMeasurer
import com.intellij.openapi.diagnostic.Logger

/** Logs how long the application had been starting when the step named [key] finished. */
fun logMeasuredStartupTime(logger: Logger, key: String) {
  logger.info("$key: ${(StartUpMeasurer.getCurrentTime() - StartUpMeasurer.getStartTime()) / 1_000_000} ms since start")
}
