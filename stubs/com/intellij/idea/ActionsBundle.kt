// Stand-in for the host platform's actions message bundle: the texts of the keys the front end uses.
package com.intellij.idea

import java.text.MessageFormat

object ActionsBundle {
  private val texts = mapOf(
    "action.ToggleRenderedDocPresentation.text" to "Toggle Rendered View"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
