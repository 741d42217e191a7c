package com.jetbrains.rider.platform

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

/** An extension point that holds at most one extension for each language (the first registered wins). */
class SinglePerLanguageExtension<T>(epName: String) : LanguageExtension<T>(epName)

object LanguageExtensionExtensions {
  /** The extension registered for [language] itself, else one registered for any language. */
  fun <T> SinglePerLanguageExtension<T>.findFirstForHierarchy(language: Language): T? =
    allForLanguage(language).firstOrNull() ?: allForLanguageOrAny(language).firstOrNull()
}
