/*
 * Decides whether an editor's text control should be bound: YES only when the editor's document
 * has a PSI file in its project, that file is not a synthetic outsider file, and
 * hasAnyBackendFeature holds for it.
 */
package com.jetbrains.rider.editors

import com.intellij.codeInsight.daemon.SyntheticPsiFileSupport
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.ThreeState
import com.jetbrains.rdclient.editors.FrontendTextControlBindingPolicy

internal class FeatureBasedTextControlBindingPolicy : FrontendTextControlBindingPolicy {

    override fun shouldBind(editor: Editor): ThreeState {
        // Every failed check, including a missing project or PSI file, returns UNSURE rather than
        // NO.
        val psiFile = editor.project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) } ?: return ThreeState.UNSURE
        if (SyntheticPsiFileSupport.isOutsiderFile(psiFile))
            return ThreeState.UNSURE
        if (!hasAnyBackendFeature(psiFile))
            return ThreeState.UNSURE

        return ThreeState.YES
    }
}
