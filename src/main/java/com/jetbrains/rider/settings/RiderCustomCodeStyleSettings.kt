package com.jetbrains.rider.settings

import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CustomCodeStyleSettings
import com.jetbrains.rd.ide.model.KeyPathComponents
import com.jetbrains.rd.ide.model.PredefinedValue

/**
 * The backend's code style values kept in the IDE's code style scheme, by settings path, and the
 * backend's code style pages (id to title) the scheme's page shows.
 */
class RiderCustomCodeStyleSettings(container: CodeStyleSettings) : CustomCodeStyleSettings("RiderCodeStyleSettings", container) {
  val data: MutableMap<KeyPathComponents, PredefinedValue> = mutableMapOf()
  var pages: Map<String, String> = emptyMap()
}
