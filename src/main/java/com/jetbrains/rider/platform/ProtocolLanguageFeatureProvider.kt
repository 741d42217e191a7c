package com.jetbrains.rider.platform

import com.intellij.psi.PsiFile

/**
 * A language feature that the backend serves through the protocol; available for a file when a policy
 * of the feature is registered for the file's language.
 */
interface ProtocolLanguageFeatureProvider {
  fun isAvailable(file: PsiFile): Boolean
}
