package com.jetbrains.rider.settings

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ex.ConfigurableWrapper

/** The page itself, or the page a descriptor entry wraps, when it shows backend pages; else null. */
fun unwrapReSharperConfigurable(configurable: Configurable): IRiderViewModelConfigurable? =
  configurable as? IRiderViewModelConfigurable ?: (configurable as? ConfigurableWrapper)?.configurable as? IRiderViewModelConfigurable

/** Whether the page shows backend pages (and so is saved through the backend's settings layers). */
fun checkIsConfigurableFromReSharper(configurable: Configurable): Boolean = unwrapReSharperConfigurable(configurable) != null

/** The page when it shows a backend page whose id contains [pageName]; else null. */
fun Configurable.filterConfigurableFromReSharper(pageName: String): Configurable? =
  takeIf { unwrapReSharperConfigurable(this)?.reSharperPagesId?.any { it.contains(pageName, true) } == true }
