/*
 * Supplies placeholder fold regions only until the backend-driven folding for a document has
 * finished initializing. The final buildFoldRegions looks for this document's
 * RiderFoldingListenerAggregator. If any of its listeners is a FrontendEditorFoldingModelAdapter
 * that reports completed initialization, it returns no regions. Otherwise it delegates to the
 * subclass's buildFoldRegionsBeforeBackendReady.
 */
package com.jetbrains.rider.daemon.highlighters.foldings

import com.intellij.lang.folding.FoldingBuilderEx
import com.intellij.lang.folding.FoldingDescriptor
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.jetbrains.rdclient.daemon.highlighters.MarkupListenerManager
import com.jetbrains.rdclient.daemon.highlighters.foldings.FrontendEditorFoldingModelAdapter

/**
 * Dummy builder to create dummy folding model to provide FrontendCodeFolding with valid fold regions working up
 * to the moment when backend fold regions come
 */
abstract class RiderDummyFoldingBuilder : FoldingBuilderEx(), DumbAware {
    abstract fun buildFoldRegionsBeforeBackendReady(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor>

    private fun isFoldingReady(project: Project, document: Document): Boolean {
        // A missing aggregator, or one with no completed adapter, counts as not ready, so subclass
        // regions are still built.
        return MarkupListenerManager.getInstance().getAggregators(project)
            .find { it.document == document && it is RiderFoldingListenerAggregator }
            ?.listeners?.any { (it as? FrontendEditorFoldingModelAdapter)?.isFoldingInitializationCompleted == true } ?: false
    }

    final override fun buildFoldRegions(root: PsiElement, document: Document, quick: Boolean): Array<FoldingDescriptor> {
        val project = root.project
        if (isFoldingReady(project, document))
            return emptyArray()
        return buildFoldRegionsBeforeBackendReady(root, document, quick)
    }
}
