// Stand-in for the host platform's Crumb: one item of an editor's breadcrumbs.
package com.intellij.ui.components.breadcrumbs

import javax.swing.Action
import javax.swing.Icon

interface Crumb {
  fun getText(): String
  fun getTooltip(): String? = null
  fun getIcon(): Icon? = null
  fun getContextActions(): MutableList<out Action?> = mutableListOf()
}
