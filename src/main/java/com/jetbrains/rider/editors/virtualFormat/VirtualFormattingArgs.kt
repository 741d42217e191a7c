package com.jetbrains.rider.editors.virtualFormat

import com.intellij.openapi.editor.EditorCustomElementRenderer

/** A fold to make over the text [start]..[end] that virtual formatting shows otherwise. */
data class FoldingArgs(val start: Int, val end: Int)

/** An inlay to add at [position], drawn by [renderer]. */
data class InlayArgs(val position: Int, val renderer: EditorCustomElementRenderer)

/**
 * How the backend formats a whitespace virtually: the offset it ends at, how many spaces to add or take
 * ([relativeSpaces]), or the offset to align with ([alignmentBaseOffset], null when not aligned).
 */
data class VirtualFormattingInfo(val endOffset: Int, val relativeSpaces: Int, val alignmentBaseOffset: Int?)
