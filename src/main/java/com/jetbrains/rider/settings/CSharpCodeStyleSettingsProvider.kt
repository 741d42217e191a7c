package com.jetbrains.rider.settings

import com.intellij.lang.Language
import com.intellij.openapi.options.Configurable
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.CodeStyleSettingsProvider
import com.jetbrains.rider.ideaInterop.fileTypes.csharp.CSharpLanguage

/** The C# code style page, whose tabs are the backend's code style pages. */
class CSharpCodeStyleSettingsProvider : CodeStyleSettingsProvider() {
  override fun getLanguage(): Language = CSharpLanguage

  override fun createConfigurable(settings: CodeStyleSettings, modelSettings: CodeStyleSettings): Configurable =
    RiderCodeStyleConfigurable(CSharpLanguage, settings, modelSettings)
}
