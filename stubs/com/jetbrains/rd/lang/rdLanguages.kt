// Stand-in for the RPC platform's language conversion: the backend's language of a front-end language.
package com.jetbrains.rd.lang

import com.intellij.lang.Language
import com.jetbrains.rd.ide.model.RdLanguage

/** The backend language this language (or one it is based on) is associated with; null when the backend does not speak it. */
fun toRdLanguage(language: Language): RdLanguage? {
  val manager = ProtocolLanguageManager.getInstance() ?: return null
  var current: Language? = language
  while (current != null) {
    manager.getBackendLanguageId(current.id)?.let { return RdLanguage(it) }
    current = current.baseLanguage
  }
  return null
}

@JvmName("rdLanguageOf")
fun Language.toRdLanguage(): RdLanguage? = toRdLanguage(this)
