/*
 * Reports parameter info as available for a file only when some handler registered for its
 * language is a FrontendParameterInfoHandler, and returns false when there are no handlers.
 */
package com.jetbrains.rider.parameterInfo

import com.intellij.lang.parameterInfo.LanguageParameterInfo
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.parameterInfo.FrontendParameterInfoHandler
import com.jetbrains.rider.platform.ProtocolLanguageFeatureProvider

object RiderParameterInfoSupport : ProtocolLanguageFeatureProvider {

    override fun isAvailable(file: PsiFile): Boolean {
        val handlers = LanguageParameterInfo.allForLanguage(file.language)
        for (handler in handlers) {
            if (handler is FrontendParameterInfoHandler) return true
        }
        return false
    }

}
