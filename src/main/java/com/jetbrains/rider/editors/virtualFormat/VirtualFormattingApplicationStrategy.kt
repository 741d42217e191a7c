/*
 * Bundles highlighters with the folding and inlay arguments to apply for each one, along with a
 * Long stamp. The init check and the assertion in isEmpty require the lists to stay index-aligned,
 * so entry i of each list belongs together.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.markup.RangeHighlighter

/**
 * Highlighters together with the folding and inlay creation arguments
 * to apply for them; the three lists are expected to have equal sizes.
 */
data class VirtualFormattingApplicationStrategy(
    val highlighters: List<RangeHighlighter>,
    val foldingCreationArgs: List<FoldingArgs>,
    val inlayCreationArgs: List<InlayArgs>,
    val stamp: Long
) {
    init {
        assert(foldingCreationArgs.size == inlayCreationArgs.size) {
            "Folding number should match the inlay number"
        }
    }

    val isEmpty: Boolean
        get() {
            assert(foldingCreationArgs.size == inlayCreationArgs.size && inlayCreationArgs.size == highlighters.size) {
                // The number of the elements must match
                "Inlays, foldings, and highlighters are zipable"
            }
            // True if any list is empty; when the sizes match, this means all of them are empty.
            return foldingCreationArgs.isEmpty() || inlayCreationArgs.isEmpty() || highlighters.isEmpty()
        }
}
