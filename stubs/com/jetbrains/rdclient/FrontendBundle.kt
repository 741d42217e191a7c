// Stand-in for the host client's message bundle: the texts of the keys the front end uses.
package com.jetbrains.rdclient

import java.text.MessageFormat

object FrontendBundle {
  private val texts = mapOf(
    "error.failed.to.modify.document" to "Failed to modify the document",
    "complete.command" to "Complete Code",
    "complete.statement.command" to "Complete Statement",
    "live.templates.sync.ranges" to "Synchronize Template Ranges"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
