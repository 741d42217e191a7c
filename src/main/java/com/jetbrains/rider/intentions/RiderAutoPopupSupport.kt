/*
 * Finds the auto-popup policy registered for a language at the extension point named by EP_NAME,
 * using findFirstForHierarchy over the per-language extensions. Availability depends only on
 * whether a policy is found, not on its backendPolicy value, unlike the auto-import check, which
 * requires BACKEND.
 */
package com.jetbrains.rider.intentions

import com.intellij.lang.Language
import com.intellij.psi.PsiFile
import com.jetbrains.rider.completion.AutoPopupBackendSupportPolicy
import com.jetbrains.rider.completion.RiderAutoPopupSupportPolicy
import com.jetbrains.rider.platform.LanguageExtensionExtensions
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider
import com.jetbrains.rider.platform.SinglePerLanguageExtension
import kotlin.jvm.JvmStatic

object RiderAutoPopupSupport : ProtocolLanguageFeatureProvider {
    val EP_NAME: String = "com.intellij.backend.autoPopup.support"

    private val extensions = SinglePerLanguageExtension<RiderAutoPopupSupportPolicy>(EP_NAME)

    @JvmStatic
    fun forLanguage(language: Language): RiderAutoPopupSupportPolicy? = LanguageExtensionExtensions.findFirstForHierarchy(extensions, language)

    // Returns IGNORE_BACKEND if policy is not found explicitly
    @JvmStatic
    private fun resolveBackendPolicy(
        language: Language
    ): AutoPopupBackendSupportPolicy =
        forLanguage(language)?.backendPolicy ?: AutoPopupBackendSupportPolicy.IGNORE_BACKEND

    /**
     * Any found policy makes this true, even one whose backendPolicy is IGNORE_BACKEND.
     */
    override fun isAvailable(file: PsiFile): Boolean = forLanguage(file.language) != null
}
