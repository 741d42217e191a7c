package com.jetbrains.rider.inspections.suppression

import com.intellij.codeInspection.InspectionSuppressor
import com.intellij.codeInspection.SuppressQuickFix
import com.intellij.psi.PsiElement

/**
 * Provides "Suppress warning" fixes for a particular language.
 */
abstract class IdeaInspectionBackendLanguageSuppressor : InspectionSuppressor {
    /**
     * Whether this [element] is suppressed with the given [toolId]. Always false.
     */
    override fun isSuppressedFor(element: PsiElement, toolId: String) = false

    /**
     * Provide possible fixes for the given [suppressionInfo]. If the suppressor is not able to provide suppression
     * fixes, or cannot provide a suppression fix to fully suppress the warning, the suppressor must not provide
     * any actions, otherwise users will be able to trigger an action on the backend that cannot be completely
     * invoked.
     */
    abstract fun getSuppressActions(element: PsiElement?, suppressionInfo: InspectionSuppressionInfo): Array<SuppressQuickFix>

    /**
     * Get suppression actions for the given element and inspection ID. The first registered suppression support
     * that returns suppression info for the element and inspection identifier decides the actions; if none does,
     * or there is no element, no quick fix is provided.
     */
    override fun getSuppressActions(element: PsiElement?, toolId: String): Array<SuppressQuickFix> {
        // Without an element there is nothing to look up suppression info for.
        if (element == null) return emptyArray()
        // Order of registered extensions matters: the first support that returns info wins, and
        // later ones are never asked, even if this language returns no fixes for it.
        for (suppressionSupport in IdeaInspectionBackendSuppressionSupport.EP_NAME.extensionList) {
            val suppressionInfo = suppressionSupport.tryGetSuppressionInfo(element, toolId) ?: continue
            return getSuppressActions(element, suppressionInfo)
        }

        return emptyArray()
    }
}
