// Stand-in for the host platform's EditorOptionsListener: told when a page of the editor settings was applied.
package com.intellij.application.options.editor

import com.intellij.util.messages.Topic

fun interface EditorOptionsListener {
  fun changesApplied()

  companion object {
    @JvmField
    val FOLDING_CONFIGURABLE_TOPIC = Topic("FoldingConfigurableListener", EditorOptionsListener::class.java)

    @JvmField
    val APPEARANCE_CONFIGURABLE_TOPIC = Topic("AppearanceConfigurableListener", EditorOptionsListener::class.java)
  }
}
