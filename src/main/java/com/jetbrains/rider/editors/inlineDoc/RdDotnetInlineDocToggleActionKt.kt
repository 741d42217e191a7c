/*
 * Finds the documentation render item that covers a given editor offset.
 */
package com.jetbrains.rider.editors.inlineDoc

import com.intellij.codeInsight.documentation.render.DocRenderItem
import com.intellij.codeInsight.documentation.render.DocRenderItemManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor

private fun lineStartOffsetAt(document: Document, offset: Int): Int =
    document.getLineStartOffset(document.getLineNumber(offset))

/**
 * Returns null for a null editor, a null offset or an editor with no items; otherwise returns the
 * first matching item in list order.
 */
internal fun tryFindDocRenderItem(editor: Editor?, offset : Int?): DocRenderItem? {
    if (editor == null || offset == null) return null
    val itemManager = DocRenderItemManager.getInstance()
    val items = itemManager.getItems(editor) ?: return null

    val document = editor.document
    
    return items.find { item ->
        val foldRegion = item.foldRegion
        if (foldRegion != null) {
            // Both bounds are inclusive, so a fold region 10..40 matches offsets 10 and 40, which
            // includes a caret sitting just after the folded text.
            foldRegion.textRange.startOffset <= offset && offset <= foldRegion.textRange.endOffset
        } else {
            // without a fold region the item spans from the start of its highlighter's line
            lineStartOffsetAt(document, item.highlighter.startOffset) <= offset
                && offset <= item.highlighter.endOffset
        }
    }
}
