package com.jetbrains.rider.model

import com.jetbrains.rd.ide.model.HighlighterModel

/** A range of the backend whose first line sticks at the top of the editor while it is scrolled through. */
class StickyScrollHighlighterModel(id: Long, start: Int, end: Int, val debugText: String?) :
  HighlighterModel(id, start, end, "ReSharper.STICKY_SCROLL", 0)

/**
 * Whitespace [start, end) the backend formats otherwise than the text does: shown [relativeSpaces] spaces wide, or aligned
 * with [alignmentBaseOffset] (null when not aligned).
 */
class VirtualFormattingHighlighterModel(id: Long, start: Int, end: Int, val relativeSpaces: Int, val alignmentBaseOffset: Int?) :
  HighlighterModel(id, start, end, "ReSharper.VIRTUAL_FORMATTING", 0)
