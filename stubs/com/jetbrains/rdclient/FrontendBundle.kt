// Stand-in for the front-end platform's message bundle: the texts of its own keys.
package com.jetbrains.rdclient

import java.text.MessageFormat

object FrontendBundle {
  private val texts = mapOf(
    "error.failed.to.modify.document" to "Failed to modify the document",
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
