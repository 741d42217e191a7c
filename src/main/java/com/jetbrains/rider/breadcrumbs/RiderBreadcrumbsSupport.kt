/*
 * Reports backend breadcrumb support for a file or language: some registered BreadcrumbsProvider
 * must list the language and also be a BackendBreadcrumbsInfoProvider.
 */
package com.jetbrains.rider.breadcrumbs

import com.intellij.lang.Language
import com.intellij.psi.PsiFile
import com.intellij.ui.breadcrumbs.BreadcrumbsProvider
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider

object RiderBreadcrumbsSupport : ProtocolLanguageFeatureProvider {
  /**
   * Uses the language of the PSI file.
   */
  override fun isAvailable(file: PsiFile): Boolean {
    return isAvailable(file.language)
  }

  fun isAvailable(language: Language): Boolean {
    return BreadcrumbsProvider.EP_NAME.extensionList
      .any { ep -> language in ep.languages && ep is BackendBreadcrumbsInfoProvider }
  }
}
