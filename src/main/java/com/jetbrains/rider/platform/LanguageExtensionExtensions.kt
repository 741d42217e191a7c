package com.jetbrains.rider.platform

import com.intellij.lang.Language

object LanguageExtensionExtensions {
  /** The extension of the language itself, else of its nearest base language that has one. */
  @JvmStatic
  fun <T : Any> findFirstForHierarchy(extensions: SinglePerLanguageExtension<T>, language: Language): T? {
    var current: Language? = language
    while (current != null) {
      extensions.findSingle(current)?.let { return it }
      current = current.baseLanguage
    }
    return null
  }
}
