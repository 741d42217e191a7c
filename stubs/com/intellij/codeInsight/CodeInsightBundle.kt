// Stand-in for the host platform's code-insight message bundle: the texts of the keys the front end uses.
package com.intellij.codeInsight

import java.text.MessageFormat

object CodeInsightBundle {
  private val texts = mapOf(
    "command.name.typing" to "Typing"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
