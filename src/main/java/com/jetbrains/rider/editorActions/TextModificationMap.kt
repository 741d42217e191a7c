/*
 * Records a series of edits as a list of RangePairs, each linking a range of the initial text to
 * its range in the current text plus the text now there. Each change given to add has its oldRange
 * in current-text coordinates. add finds the stored segments that hold the change's start and end
 * by binary search over newRange. It picks one of four merge cases, folds the touched segments
 * into one, then shifts the newRange of every later segment by the length delta. getSortedPairs
 * finally optimizes each pair against the initial text and drops empty ones.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.TextRange
import com.jetbrains.rdclient.RiderOnly

/**
 * Accumulates text modifications as sorted pairs of old and new ranges.
 */
@RiderOnly
internal class TextModificationMap {
  /**
   * Kept ordered by newRange, because the binary searches in the find methods rely on that order.
   */
  private val changes = ArrayList<RangePair>()

  /**
   * Optimizes each stored [RangePair] against [initialText] and returns the non-empty ones in order.
   */
  fun getSortedPairs(initialText: CharSequence): List<RangePair> =
    changes
      .map { it.optimize(initialText) }
      .filterNot { it.isEmpty }

  /**
   * Merges [change] into the map and shifts the new ranges of the following segments.
   */
  fun add(change: RangePair) {
    // The first change is stored as is; the find methods call first() and last(), which would
    // throw on an empty list.
    if (changes.isEmpty()) {
      changes.add(change)
      return
    }

    // Each result is either the segment holding the offset (ends included) or a neighbour: the
    // last segment before the start, or the first segment after the end.
    val leftSegment = findStartSegment(change.oldRange.startOffset)
    val rightSegment = findEndSegment(change.oldRange.endOffset)

    val modificationIdx =
      if (leftSegment.isFound) {
        if (rightSegment.isFound)
          replaceSpanningSegments(change, leftSegment.segmentIdx, rightSegment.segmentIdx)
        else
          mergeLeadingSegments(change, leftSegment.segmentIdx, rightSegment.segmentIdx)
      }
      else if (rightSegment.isFound)
        mergeTrailingSegments(change, leftSegment.segmentIdx, rightSegment.segmentIdx)
      else
        insertSegment(change, leftSegment.segmentIdx, rightSegment.segmentIdx)

    // For example, replacing 2 characters with 5 shifts each later segment by +3. When
    // replaceSpanningSegments returns seg1 - 1, the shift starts at seg1, which is now the segment
    // just after the edit.
    shiftNewRangesFrom(modificationIdx + 1, change.newRange.length - change.oldRange.length)
  }

  private fun shiftNewRangesFrom(startIdx: Int, delta: Int) {
    for (i in startIdx until changes.size)
      changes[i] = changes[i].shiftNewRange(delta)
  }

  /**
   * Both ends fall inside stored segments. The merged text keeps left's text before the change,
   * then the change's text, then right's text after the change's end. For example, with left's new
   * range at [10,15), new text "hello" and a change starting at 12, overlapLength is 2 and the
   * prefix kept is "he".
   */
  private fun replaceSpanningSegments(change: RangePair, seg1: Int, seg2: Int): Int {
    val left = changes[seg1]
    val right = changes[seg2]

    val oldRange = TextRange(left.oldRange.startOffset, right.oldRange.endOffset)
    val newRange = TextRange(left.newRange.startOffset, right.newRange.endOffset + (change.newRange.length - change.oldRange.length))

    val overlapLength = change.oldRange.startOffset - left.newRange.startOffset
    val overlapEndLength = change.oldRange.endOffset - right.newRange.startOffset
    val newText =
      left.newText
        .subtext(0, overlapLength)
        .concat(change.newText)
        .concat(right.newText.subtext(overlapEndLength, right.newRange.length))

    repeat (seg2 - seg1 + 1)
    { changes.removeAt(seg1) }

    // A merge that maps empty to empty changes nothing, so no segment is kept for it.
    if (oldRange.isEmpty && newRange.isEmpty) return seg1 - 1

    changes.add(seg1, RangePair(oldRange, newRange, newText, TextModificationSide.NotSpecified))
    return seg1
  }

  /**
   * Only the start is inside a segment, and seg2 is the first segment after the end, so
   * seg1..seg2-1 are absorbed. The old end goes past right's old end by the same gap the change
   * has past right's new end: old end 20, new end 25, change end 30 gives 25.
   */
  private fun mergeLeadingSegments(change: RangePair, seg1: Int, seg2: Int): Int {
    val left = changes[seg1]
    val right = changes[seg2 - 1]

    val oldRange = TextRange(left.oldRange.startOffset, right.oldRange.endOffset + change.oldRange.endOffset - right.newRange.endOffset)
    val newRange = TextRange(left.newRange.startOffset, change.newRange.endOffset)

    val newText =
      left.newText
        .subtext(0, change.oldRange.startOffset - left.newRange.startOffset)
        .concat(change.newText)

    repeat(seg2 - seg1) { changes.removeAt(seg1) }

    changes.add(seg1, RangePair(oldRange, newRange, newText, TextModificationSide.NotSpecified))
    return seg1
  }

  /**
   * This mirrors the previous case. seg1 is the last segment before the start, so seg1+1..seg2 are
   * absorbed, and the old start is moved back from left's old start by left's new start minus the
   * change's start.
   */
  private fun mergeTrailingSegments(change: RangePair, seg1: Int, seg2: Int): Int {
    val left = changes[seg1 + 1]
    val right = changes[seg2]

    val oldRange = TextRange(left.oldRange.startOffset - left.newRange.startOffset + change.oldRange.startOffset, right.oldRange.endOffset)
    val newRange = TextRange(change.newRange.startOffset, right.newRange.endOffset + (change.newRange.length - change.oldRange.length))

    val newText =
      change.newText
        .concat(right.newText.subtext(change.oldRange.endOffset - right.newRange.startOffset, right.newRange.length))

    repeat(seg2 - seg1) { changes.removeAt(seg1 + 1) }

    changes.add(seg1 + 1, RangePair(oldRange, newRange, newText, TextModificationSide.NotSpecified))
    return seg1 + 1
  }

  /**
   * Neither end is inside a segment. A start is mapped to initial-text coordinates by the offset
   * of the previous segment's ends: old end 8, new end 12 and change start 20 give 16. With no
   * previous segment the start is used unchanged.
   */
  private fun insertSegment(change: RangePair, seg1: Int, seg2: Int): Int {
    if (seg1 + 1 == seg2) {
      val insertStart = if (seg1 >= 0)
                          changes[seg1].oldRange.endOffset + change.oldRange.startOffset - changes[seg1].newRange.endOffset
                        else
                          change.oldRange.startOffset
      val insertRange = TextRange(insertStart, insertStart + change.oldRange.length)
      changes.add(seg1 + 1, RangePair(insertRange, change.newRange, change.newText, change.modificationSide))
    }
    else {
      // Segments lying wholly inside the change are removed, and the old range runs between the
      // two mapped ends.
      val overlapStart = if (seg1 >= 0)
                           changes[seg1].oldRange.endOffset + change.oldRange.startOffset - changes[seg1].newRange.endOffset
                         else
                           change.oldRange.startOffset
      val overlapEnd = if (seg2 < changes.size)
                         changes[seg2].oldRange.startOffset - (changes[seg2].newRange.startOffset - change.oldRange.endOffset)
                       else
                         changes[seg2 - 1].oldRange.endOffset + (change.oldRange.endOffset - changes[seg2 - 1].newRange.endOffset)

      repeat(seg2 - seg1 - 1) { changes.removeAt(seg1 + 1) }

      val overlapRange = TextRange(overlapStart, overlapEnd)
      val newRange = change.newRange
      val newText = change.newText

      changes.add(seg1 + 1, RangePair(overlapRange, newRange, newText, change.modificationSide))
    }

    return seg1 + 1
  }

  private data class FindResult(val segmentIdx: Int, val isFound: Boolean)

  private fun findStartSegment(offset: Int): FindResult {
    /**
     * Offsets beyond either end of the list skip the search and report the neighbour index
     * directly.
     */
    if (offset < changes.first().newRange.startOffset) return FindResult(-1, false)
    if (offset > changes.last().newRange.endOffset) return FindResult(changes.size - 1, false)

    /**
     * A miss returns -(insertion point) - 1. The start search steps back one to the previous
     * segment, while findEndSegment keeps the insertion point, which is the next segment.
     */
    val searchResult = changes.binarySearch { compareToStartSegment(offset, it) }
    return if (searchResult >= 0) FindResult(searchResult, true)
    else FindResult(-searchResult - 1 - 1, false)
  }

  private fun findEndSegment(offset: Int): FindResult {
    if (offset < changes.first().newRange.startOffset) return FindResult(0, false)
    if (offset > changes.last().newRange.endOffset) return FindResult(changes.size, false)

    val searchResult = changes.binarySearch { compareToEndSegment(offset, it) }
    return if (searchResult >= 0) FindResult(searchResult, true)
    else FindResult(-searchResult - 1, false)
  }

  /**
   * Both ends are inclusive, so an offset that only touches a segment counts as inside it and gets
   * merged. compareToEndSegment uses the same rule.
   */
  private fun compareToStartSegment(offset: Int, segment: RangePair): Int {
    val start = segment.newRange.startOffset
    val end = segment.newRange.endOffset
    return when {
      offset < start -> 1
      offset > end -> -1
      else -> 0
    }
  }

  private fun compareToEndSegment(offset: Int, segment: RangePair): Int {
    val start = segment.newRange.startOffset
    val end = segment.newRange.endOffset
    return when {
      offset < start -> 1
      offset > end -> -1
      else -> 0
    }
  }
}
