package com.jetbrains.rider.breadcrumbs

import com.intellij.lang.Language
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider

/** A breadcrumbs provider whose crumbs come from the backend: registering one for a language turns backend crumbs on for it. */
abstract class BackendBreadcrumbsInfoProvider(vararg languages: Language) : BreadcrumbsProvider {
  override val languages: Array<Language> = arrayOf(*languages)
}
