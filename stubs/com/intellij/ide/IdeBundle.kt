// Stand-in for the host platform's IdeBundle: the IDE's own texts by key (the key itself for a text this host does not have).
package com.intellij.ide

import java.text.MessageFormat

object IdeBundle {
  private val texts = mapOf(
    "updates.download.and.restart.button" to "Save and Restart",
    "button.ok" to "OK",
    "button.cancel" to "Cancel",
    "button.save" to "Save"
  )

  @JvmStatic
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(texts[key] ?: key, *params)
}
