package com.jetbrains.rider.intentions.altEnter

import com.intellij.psi.PsiFile
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider
import com.jetbrains.rider.platform.SinglePerLanguageExtension

/** What a language registers at "com.intellij.backend.altEnter.support" when the backend serves its Alt+Enter menu. */
interface RiderAltEnterSupportPolicy

object RiderAltEnterSupport : ProtocolLanguageFeatureProvider {
  const val EP_NAME = "com.intellij.backend.altEnter.support"

  private val extensions = SinglePerLanguageExtension<RiderAltEnterSupportPolicy>(EP_NAME)

  /** Available when a policy is registered for exactly the file's language. */
  override fun isAvailable(file: PsiFile): Boolean = extensions.findSingle(file.language) != null
}
