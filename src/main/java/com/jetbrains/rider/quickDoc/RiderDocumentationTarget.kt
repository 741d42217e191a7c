/*
 * Builds quick documentation from the session's initial description, with attributed parts
 * highlighted. It returns that content at once, together with an update flow. The flow asks
 * AdditionalQuickDocProvider extensions in registration order for extra content, passing the
 * symbol's CLR name and the highlighted HTML. It then collects the first non-null flow it gets.
 */
package com.jetbrains.rider.quickDoc

import com.intellij.openapi.project.Project
import com.intellij.platform.backend.documentation.DocumentationContent
import com.intellij.platform.backend.documentation.DocumentationResult
import com.intellij.psi.PsiFile
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationSessionWrapper
import com.jetbrains.rdclient.quickDoc.FrontendDocumentationTarget
import com.jetbrains.rdclient.ui.RichTextHtmlUtils
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class RiderDocumentationTarget(data: FrontendDocumentationSessionWrapper, project: Project, file: PsiFile) : FrontendDocumentationTarget(data, project, file) {
    override fun computeDocumentation(): DocumentationResult.Documentation {
        val content = data.initialInfo.descriptionHtml

        val highlightedContent = RichTextHtmlUtils.highlightAttributedParts(content)

        return DocumentationResult.documentation(highlightedContent).updates(flow {
            // With no CLR name, the flow ends at once and the initial content stays.
            val symbolName = data.initialInfo.elementCLRName ?: return@flow

            // The first provider that returns a flow supplies the additional content
            var additionalDocProvider: Flow<DocumentationContent>? = null
            for (provider in AdditionalQuickDocProvider.EP_NAME.extensionList) {
                val provided =
                    provider.getQuickDocInfo(project, AdditionalQuickDocInfo(symbolName, highlightedContent))
                if (provided != null) {
                    additionalDocProvider = provided
                    break
                }
            }

            // Each item the chosen provider emits goes to the closure together with the already
            // highlighted content. If no provider answers, no update is sent.
            additionalDocProvider?.collect(RiderDocumentationTargetComputeDocumentationClosure1x1(this, highlightedContent))
        })
    }
}
