package com.jetbrains.rider.settings

import com.intellij.openapi.options.Configurable

/** The code style page of a language whose tabs show backend pages: each backend page id names the tab showing it. */
abstract class RiderCodeStyleConfigurableWrapper : Configurable {
  abstract val reSharperPagesMap: Map<String, Int>

  abstract fun selectTab(tabIndex: Int)
}
