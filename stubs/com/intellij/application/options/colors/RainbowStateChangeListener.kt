// Stand-in for the host platform's RainbowStateChangeListener: told the languages rainbow highlighting is on for in a scheme.
package com.intellij.application.options.colors

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.util.messages.Topic

interface RainbowStateChangeListener {
  fun onRainbowStateChanged(scheme: EditorColorsScheme, rainbowOnLanguages: MutableSet<String>)

  companion object {
    @JvmField
    val TOPIC: Topic<RainbowStateChangeListener> = Topic(RainbowStateChangeListener::class.java)
  }
}
