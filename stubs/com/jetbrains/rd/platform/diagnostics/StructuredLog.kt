// Stand-in for the host platform's structured log lines (timings that test and trace tools read from the log).
package com.jetbrains.rd.platform.diagnostics

import com.intellij.openapi.diagnostic.Logger

/** Writes [message] as one line of the log; structured lines are read back by their key. */
fun Logger.sendStructuredLog(message: String) {
  info(message)
}

/** The key of a measured scenario as it appears in structured lines: the front end's keys carry its prefix. */
fun getFullKey(key: String): String = "Frontend.$key"
