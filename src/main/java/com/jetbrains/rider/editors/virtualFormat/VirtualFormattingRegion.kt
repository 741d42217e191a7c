/*
 * Pairs a range highlighter with the VirtualFormattingInfo it marks.
 */
package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.markup.RangeHighlighter

internal data class VirtualFormattingRegion(val highlighter: RangeHighlighter, val vfi: VirtualFormattingInfo)
