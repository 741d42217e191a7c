// Stand-in for the host platform's LocalizationUtil: this host speaks the default language only.
package com.intellij.l10n

import java.util.Locale

object LocalizationUtil {
  @JvmStatic fun getDefaultLocale(): Locale = Locale.ENGLISH
  @JvmStatic fun getLocale(onlyIfPluginExists: Boolean = false): Locale = getDefaultLocale()
  @JvmStatic fun findLanguageBundle(locale: Locale = getLocale()): LanguageBundle? = null
}

/** An installed language pack for the user interface. */
class LanguageBundle(val locale: String)
