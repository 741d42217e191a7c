/*
 * Treats a PSI file as supported when at least one extension registered under the
 * customBackendLanguageSupport extension point accepts it, and returns false when no extension is
 * registered.
 */
package com.jetbrains.rider.editors

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiFile
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider

internal object RiderCustomLanguageFeatureProvider : ProtocolLanguageFeatureProvider {

  private val EP_NAME = ExtensionPointName.create<RiderCustomBackendLanguageSupport>("com.intellij.rider.editors.customBackendLanguageSupport")

  override fun isAvailable(file: PsiFile): Boolean = EP_NAME.extensionList.any { it.isAvailable(file) }
}
