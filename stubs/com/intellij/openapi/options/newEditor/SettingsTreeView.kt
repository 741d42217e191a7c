// Stand-in for the host platform's SettingsTreeView: the page tree of the settings dialog (in this host, the
// names of the pages that pass the filter).
package com.intellij.openapi.options.newEditor

import com.intellij.ide.ui.search.SearchUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup

open class SettingsTreeView(val filter: SettingsFilter, val groups: List<ConfigurableGroup>) {
  open fun pages(): List<Configurable> {
    val text = filter.filterText
    return SearchUtil.expand(groups.toTypedArray()).filter { text.isNullOrEmpty() || it.displayName.contains(text, true) }
  }
}
