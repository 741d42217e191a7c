// Stand-in for the host platform's application message bundle: the texts of the keys the front end uses.
package com.intellij.openapi.application

import java.text.MessageFormat

object ApplicationBundle {
  private val texts = mapOf(
    "command.exit" to "Exit"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
