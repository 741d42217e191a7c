// Stand-in for the host platform's diagnostic message bundle: the texts of the keys the front end uses.
package com.intellij.diagnostic

import java.text.MessageFormat

object DiagnosticBundle {
  private val texts = mapOf(
    "change.memory.unknown" to "unknown",
    "error.report.to.jetbrains.action" to "Report to Vendor",
    "error.report.title" to "Error Report"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
