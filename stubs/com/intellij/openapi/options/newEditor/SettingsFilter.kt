// Stand-in for the host platform's SettingsFilter: the search text of the settings dialog.
package com.intellij.openapi.options.newEditor

class SettingsFilter(var filterText: String?)
