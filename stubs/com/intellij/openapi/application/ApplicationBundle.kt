// Stand-in for the host platform's application message bundle: the texts of the keys the front end uses.
package com.intellij.openapi.application

import java.text.MessageFormat

object ApplicationBundle {
  private val texts = mapOf(
    "command.exit" to "Exit",
    "code.style.indent.detector.disable" to "Disable Indent Detection for Project",
    "code.style.indent.option.detected" to "detected",
    "code.style.indent.detector.title" to "Indent Detection"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
