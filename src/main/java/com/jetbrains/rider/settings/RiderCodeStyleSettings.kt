package com.jetbrains.rider.settings

import com.intellij.psi.codeStyle.CodeStyleSettings

/** Code style settings that name the backend's code style pages (id to title) the code style page shows as tabs. */
class RiderCodeStyleSettings(val pages: Map<String, String>) : CodeStyleSettings()
