/*
 * Adapts the editor folding model so that inline documentation foldings are only matched to
 * existing doc-render custom regions and never created here. Other foldings reuse or create plain
 * regions. Expanded states sent by the backend are not applied, and user fold regions are
 * supported.
 */
package com.jetbrains.rider.daemon.highlighters.foldings

import com.intellij.codeInsight.documentation.render.isDocRenderImplFolding
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rdclient.daemon.highlighters.foldings.FoldingInfo
import com.jetbrains.rdclient.daemon.highlighters.foldings.FrontendEditorFoldingModelAdapter

class RiderEditorFoldingModelAdapter(
    editor: Editor,
    isExpandedCallbackFactory: () -> (FoldingInfo) -> Boolean
) : FrontendEditorFoldingModelAdapter(editor, OptProperty(false), isExpandedCallbackFactory) {
    /**
     * A region is reusable only if its kind matches. For an inline-doc folding it must be a
     * CustomFoldRegion that isDocRenderImplFolding accepts; for any other folding it must not be a
     * CustomFoldRegion.
     */
    private fun canReuseRegion(reuseCandidate: FoldRegion, foldingInfo: FoldingInfo): Boolean {
        val region = reuseCandidate as? CustomFoldRegion
        return (foldingInfo.isInlineDoc && region?.let { isDocRenderImplFolding(it) } == true) || (!foldingInfo.isInlineDoc && region == null)
    }

    override val applyIsExpandedUpdatesFromBackend: Boolean
        get() = false

    override val isUserFoldRegionsSupported: Boolean
        get() = true

    override fun isCustomFoldRegion(rangeHighlighter: RangeHighlighter, foldingInfo: FoldingInfo): Boolean {
        return foldingInfo.isInlineDoc
    }

    override fun getExistingFoldRegionsAtRange(start: Int, end: Int, foldingInfo: FoldingInfo): List<FoldRegion> {
        // Overlap is only a prefilter: a candidate must start and end exactly at start and end, so
        // a region 10..40 is dropped when 10..41 is asked for.
        return foldingModel.getRegionsOverlappingWith(start, end).filter { foldRegion ->
            foldRegion.startOffset == start && foldRegion.endOffset == end && canReuseRegion(foldRegion, foldingInfo)
        }
    }

    override fun createNewRegionOrIgnore(
        start: Int,
        end: Int,
        foldingInfo: FoldingInfo,
        isExpanded: Boolean,
        canBeRemovedWhenCollapsed: Boolean
    ): FoldRegion? {
        // Inline-doc foldings get no new region from here; only an existing doc-render region
        // found by getExistingFoldRegionsAtRange can serve them.
        return if (foldingInfo.isInlineDoc) null else super.createNewRegionOrIgnore(start, end, foldingInfo, isExpanded, canBeRemovedWhenCollapsed)
    }
}
