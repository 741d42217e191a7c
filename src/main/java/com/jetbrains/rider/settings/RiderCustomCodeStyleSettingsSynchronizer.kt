/*
 * Listens for code style changes and, for project-wide changes (no virtual file) with scheme
 * support on, copies code-style and C++ initialization inspection entries from
 * RiderCustomCodeStyleSettings data into the protocol's low-priority storage. Keys from both maps
 * are visited, so entries that exist only in the storage can be removed there.
 */
package com.jetbrains.rider.settings

import com.intellij.application.options.CodeStyle
import com.intellij.openapi.diagnostic.Logger
import com.intellij.psi.codeStyle.CodeStyleSettingsChangeEvent
import com.intellij.psi.codeStyle.CodeStyleSettingsListener
import com.jetbrains.rd.ide.model.NullValue
import com.jetbrains.rd.ide.model.settingsModel
import com.jetbrains.rider.protocol.protocolHost

class RiderCustomCodeStyleSettingsSynchronizer : CodeStyleSettingsListener {
  override fun codeStyleSettingsChanged(event: CodeStyleSettingsChangeEvent) {
    val model = event.project.protocolHost.protocol.settingsModel
    val virtualFile = event.virtualFile
    if(virtualFile == null && OptionsUtilsHost.allowSchemeSupport) {
      val settings = CodeStyle.getSettings(event.project).getCustomSettings(RiderCustomCodeStyleSettings::class.java) as RiderCustomCodeStyleSettings

      val keys = settings.data.keys union model.lowPriorityProtocolStorage.keys
      keys.forEach { key ->
        val keyPath = key.rawKey
        // Kept untouched: keys under neither prefix, and C++ sort-include keys even though they
        // lie under the code-style prefix. Example: "/Default/CodeStyle/CppSortIncludes/X" is
        // kept, "/Default/CodeStyle/X" is synced.
        if (!keyPath.startsWith(Companion.CODE_STYLE_KEYS_PREF) && !keyPath.startsWith(Companion.CODE_ANALYSIS_KEYS_PREF) || keyPath.startsWith(Companion.CPP_SORT_INCLUDE_SETTING_KEYS_PREF)) {
          logger.trace("Keeping non code-style option $keyPath")
        } else {
          // A key missing from the settings data yields NullValue, so keys present only in the
          // storage, as well as stored NullValue entries, are removed from the storage.
          val value = settings.data.getOrDefault(key, NullValue())
          if (value is NullValue) {
            logger.warn("Remove code-style option $keyPath")
            model.lowPriorityProtocolStorage.remove(key)
          } else model.lowPriorityProtocolStorage[key] = value
        }
      }
    }
  }

  companion object {
    private val logger = Logger.getInstance(RiderCustomCodeStyleSettingsSynchronizer::class.java)
    private const val CODE_STYLE_KEYS_PREF = "/Default/CodeStyle"
    const val CPP_SORT_INCLUDE_SETTING_KEYS_PREF = CODE_STYLE_KEYS_PREF + "/CppSortIncludes"
    const val CPP_NAMING_KEYS_PREF = CODE_STYLE_KEYS_PREF + "/Naming/CppNaming/Rules"
    private const val CODE_ANALYSIS_KEYS_PREF = "/Default/CodeInspection/CppInitialization"
  }
}
