/*
 * Resolves the locale tag handed to the backend process. Once the configuration store is
 * initialized, the tag comes from the IDE's localization settings; before that, it is read from a
 * cache file in the system caches directory. writeCachedLocaleValue refreshes that file from the
 * current answer, so it must run after initialization for early reads to see a fresh value.
 */
package com.jetbrains.rider.protocol

import com.intellij.l10n.LocalizationUtil
import com.intellij.diagnostic.LoadingState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.util.io.FileUtil
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.Locale
import kotlin.io.path.readText
import kotlin.io.path.writeText

object LocaleHelper {
  private const val localizationFileName = "rider_locale_cache.txt"

  fun isLocaleReady() = LoadingState.CONFIGURATION_STORE_INITIALIZED.isOccurred

  fun getCachedLocaleFile(): Path {
    return PathManager.getSystemDir().resolve("caches").resolve(localizationFileName)
  }

  fun writeCachedLocaleValue() {
    val log = Logger.getInstance(LocaleHelper::class.java)
    runCatching {
      val locale = getLocaleForBackendProcess()

      val cachedLocaleFile = getCachedLocaleFile()
      // A null locale removes the file so a later early read returns null instead of a stale tag;
      // any exception is logged, not thrown.
      if (locale == null) FileUtil.delete(cachedLocaleFile)
      else cachedLocaleFile.writeText(locale)
    }.getOrLogException(log)
  }

  fun getLocaleForBackendProcess(): String? {
    return if (isLocaleReady()) getCurrentLocale()
    else readCachedLocale()
  }

  private fun readCachedLocale(): String? {
    val log = Logger.getInstance(LocaleHelper::class.java)
    return try {
      getCachedLocaleFile().readText()
    }
    catch (e: Throwable) {
      // A missing file is expected before the first write and is only logged at info; other read
      // errors are logged as errors; both cases return null.
      when (e) {
        is NoSuchFileException -> {
          log.info("Cache locale file doesn't exist. return default value")
        }
        else -> {
          log.error("Failed to read $localizationFileName file", e)
        }
      }
      return null
    }
  }

  fun getCurrentLocale(): String? {
    if (!LoadingState.CONFIGURATION_STORE_INITIALIZED.isOccurred) {
      val errorMsg = "getLocale is called too early"
      val log = Logger.getInstance(LocaleHelper::class.java)
      log.error(errorMsg)
      return null
    }

    val locale = LocalizationUtil.getLocale(true)
    // The default locale is passed through as its tag, except bare en, which becomes en-US.
    if (locale == LocalizationUtil.getDefaultLocale()) {
      val tag = locale.toLanguageTag()
      return if (tag == "en") "en-US"
      else tag
    }

        val bundle = LocalizationUtil.findLanguageBundle(locale)
        if (bundle != null) {
            val tag = Locale.forLanguageTag(bundle.locale).toLanguageTag()
            // Expand bare language tags to the region-qualified form
            when (tag) {
                "ja", "ja-JP" -> return "ja-JP"
                "ko", "ko-KR" -> return "ko-KR"
                "zh", "zh-CN" -> return "zh-CN"
            }
            // Tags outside the three expanded languages are returned unchanged with a warning, for
            // example a bundle locale de yields de.
            val log = Logger.getInstance(LocaleHelper::class.java)
            log.warn("Locale $tag is not well known.")
            return tag
        }

    // No matching language bundle yields null.
    return null
  }
}
