/*
 * Hides the editor's scope hint for braces when the frontend markup for the current document
 * carries an invisible-brace hint provider model; otherwise it keeps the platform's default
 * decision.
 */
package com.jetbrains.rider.inlayHints

import com.intellij.codeInsight.highlighting.BraceHighlightingCustomizer
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.jetbrains.rdclient.daemon.components.FrontendMarkupHost
import com.jetbrains.rdclient.daemon.highlighters.indentGuides.FrontendIndentGuideProtocolMarkupExtension

class RiderBraceHighlightingCustomizer(val project: Project) : BraceHighlightingCustomizer() {
    override fun shouldShowScopeHint(editor: Editor): Boolean {
        val markupContributor = FrontendMarkupHost.getMarkupContributor(project, editor.document)
        // Documents without a markup contributor keep the default behavior unchanged.
        if (markupContributor == null) return super.shouldShowScopeHint(editor)
        return FrontendIndentGuideProtocolMarkupExtension.getInvisibleBraceHintProviderModel(markupContributor.markupAdapter) == null &&
            super.shouldShowScopeHint(editor)
    }
}
