/*
 * Reports language action support for a file as available when any policy is registered under the
 * extension point for the file's language or for all languages.
 */
package com.jetbrains.rider.actions

import com.intellij.lang.LanguageExtension
import com.intellij.psi.PsiFile
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider

object RiderActionsSupport : ProtocolLanguageFeatureProvider {
  const val EP_NAME = "com.intellij.backend.actions.support"

  val extensions = LanguageExtension<RiderActionSupportPolicy>(EP_NAME)

  override fun isAvailable(file: PsiFile): Boolean = extensions.allForLanguageOrAny(file.language).isNotEmpty()
}
