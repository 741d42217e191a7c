package com.jetbrains.rider.settings

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.newEditor.SettingsFilter
import com.intellij.openapi.options.newEditor.SettingsTreeView

/** The page tree of RiderSettingsDialog. */
class RiderSettingsTreeView(filter: SettingsFilter, groups: List<ConfigurableGroup>) : SettingsTreeView(filter, groups)
