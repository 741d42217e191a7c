// Stand-in for the host platform's EditorOptionsListener: told when a page of the editor settings was applied.
package com.intellij.application.options.editor

import com.intellij.util.messages.Topic

fun interface EditorOptionsListener {
  fun changesApplied()

  companion object {
    /** Told when a page of the editor's general options (code completion among them) was applied. */
    @JvmField
    val OPTIONS_PANEL_TOPIC = Topic("EditorOptionsPanelListener", EditorOptionsListener::class.java)

    @JvmField
    val FOLDING_CONFIGURABLE_TOPIC = Topic("FoldingConfigurableListener", EditorOptionsListener::class.java)

    @JvmField
    val APPEARANCE_CONFIGURABLE_TOPIC = Topic("AppearanceConfigurableListener", EditorOptionsListener::class.java)
  }
}
