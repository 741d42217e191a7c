/*
 * Looks up the auto-import policy registered for a language at the extension point named by
 * EP_NAME and reduces it to BACKEND or FRONTEND. Both getPolicy and isAvailable go through
 * resolvePolicy, so a language with no registered policy is treated as FRONTEND.
 */
package com.jetbrains.rider.intentions

import com.intellij.lang.Language
import com.intellij.psi.PsiFile
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider
import com.jetbrains.rider.platform.SinglePerLanguageExtension
import kotlin.jvm.JvmStatic

object RiderAutoImportSupport : ProtocolLanguageFeatureProvider {
    const val EP_NAME = "com.intellij.backend.auto.import.support"

    private val extensions = SinglePerLanguageExtension<RiderAutoImportSupportPolicy>(EP_NAME)

    @JvmStatic
    fun forLanguage(language: Language): RiderAutoImportSupportPolicy? = extensions.findSingle(language)

    // Returns FRONTEND if policy is not found explicitly
    @JvmStatic
    fun getPolicy(
        psiFile: PsiFile
    ): AutoImportSupportPolicy = resolvePolicy(psiFile.language)

    /**
     * The feature is reported available only when the registered policy explicitly says BACKEND.
     */
    override fun isAvailable(file: PsiFile): Boolean = resolvePolicy(file.language) == AutoImportSupportPolicy.BACKEND

    @JvmStatic
    private fun resolvePolicy(language: Language): AutoImportSupportPolicy = forLanguage(language)?.policy ?: AutoImportSupportPolicy.FRONTEND
}
