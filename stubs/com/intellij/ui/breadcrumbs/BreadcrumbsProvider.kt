// Stand-in for the host platform's BreadcrumbsProvider (EP com.intellij.breadcrumbsInfoProvider): the languages it
// gives breadcrumbs for.
package com.intellij.ui.breadcrumbs

import com.intellij.lang.Language
import com.intellij.openapi.extensions.ExtensionPointName

interface BreadcrumbsProvider {
  val languages: Array<Language>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<BreadcrumbsProvider> = ExtensionPointName.create("com.intellij.breadcrumbsInfoProvider")
  }
}
