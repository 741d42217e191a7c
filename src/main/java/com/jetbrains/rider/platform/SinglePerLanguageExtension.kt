package com.jetbrains.rider.platform

import com.intellij.lang.Language
import com.intellij.lang.LanguageExtension

/**
 * Extensions of one point registered per language, at most one counted for a language: the first
 * registered for exactly that language.
 */
class SinglePerLanguageExtension<T : Any>(epName: String) : LanguageExtension<T>(epName) {
  fun findSingle(language: Language): T? = allForLanguage(language).firstOrNull()
}
