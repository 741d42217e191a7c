package com.jetbrains.rider.quickDoc

import com.intellij.psi.PsiFile
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider
import com.jetbrains.rider.platform.SinglePerLanguageExtension

/** What a language registers at "com.intellij.backend.quickDoc.support" when the backend serves its quick documentation. */
interface RiderQuickDocSupportPolicy

object RiderQuickDocSupport : ProtocolLanguageFeatureProvider {
  const val EP_NAME = "com.intellij.backend.quickDoc.support"

  private val extensions = SinglePerLanguageExtension<RiderQuickDocSupportPolicy>(EP_NAME)

  /** Available when a policy is registered for exactly the file's language. */
  override fun isAvailable(file: PsiFile): Boolean = extensions.findSingle(file.language) != null
}
