package com.jetbrains.rider.editorActions

import com.intellij.lang.Language
import com.jetbrains.rd.lang.ProtocolLanguageManager

/** Typing in a language the backend does not know (no protocol language) stays on the front end. */
object RiderTypingPolicy {
  fun forceFrontendExecutionFor(language: Language): Boolean = ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) != true
}

/** Editor actions in a language the backend does not know (no protocol language) run on the front end alone. */
object RiderEditorActionPolicy {
  fun forceFrontendExecutionFor(language: Language): Boolean = ProtocolLanguageManager.getInstance()?.isProtocolLanguage(language) != true
}
