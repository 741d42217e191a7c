// Stand-in for the host platform's SearchUtil: the settings pages of groups, flattened.
package com.intellij.ide.ui.search

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.options.ex.ConfigurableWrapper

object SearchUtil {
  /** Every page of [groups] and of the composite pages under them, parents before children. */
  @JvmStatic
  fun expand(groups: Array<out ConfigurableGroup>): List<Configurable> {
    val result = ArrayList<Configurable>()
    fun add(configurable: Configurable) {
      result += configurable
      val composite = (configurable as? ConfigurableWrapper)?.configurable ?: configurable
      if (composite is Configurable.Composite) composite.configurables.forEach(::add)
    }
    for (group in groups) group.configurables.forEach(::add)
    return result
  }
}
