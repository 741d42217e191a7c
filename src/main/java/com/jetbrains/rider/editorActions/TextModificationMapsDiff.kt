/*
 * Computes the edit list that turns text already carrying one set of modifications (the applied
 * map, changes2) into text carrying another (the applying map, changes1), with both maps measured
 * against the same initial text. buildDiff walks both offset-sorted lists together. Applied
 * changes are undone by copySegment, which puts the initial text back at their new position, and
 * each applying change is shifted into post-applied coordinates by addTranslatedChange. When both
 * maps replace exactly the same range, diffTexts emits only the differing middle of the two
 * replacement texts. Entries are appended in ascending order, and build returns them reversed.
 */
package com.jetbrains.rider.editorActions

import com.intellij.openapi.util.TextRange
import com.intellij.util.text.CharArrayUtil
import com.intellij.util.text.ImmutableCharSequence
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.util.getCommonPrefixLength
import com.jetbrains.rdclient.util.getCommonSuffixLength
import org.jetbrains.annotations.TestOnly

@RiderOnly
internal class TextModificationMapsDiff private constructor(
    private val changes1: List<RangePair>,
    private val changes2: List<RangePair>,
    private val initialText: ImmutableCharSequence) {
    /**
     * Shared output that every helper appends to; ascending order holds only because each step
     * copies earlier applied segments before adding its own entry.
     */
    private val diff = ArrayList<RangePair>()

    private fun buildDiff(): List<RangePair> {
        // With no applied changes the applying pairs are already in initial-text coordinates, so
        // they are returned unchanged. This also keeps changes2.size - 1 a valid index in the
        // trailing loop.
        if (changes2.isEmpty()) return changes1
        var index1 = 0
        var index2 = 0
        while (index1 < changes1.size && index2 < changes2.size) {
            val change1 = changes1[index1]
            val startOffset = change1.oldRange.startOffset
            val endOffset = change1.oldRange.endOffset
            val (hasIntersection1, findStartSegment) = findStartSegment(startOffset, index2)
            // The end search resumes from the start segment, so segment indexes only move forward.
            val (hasIntersection2, findEndSegment) = findEndSegment(endOffset, findStartSegment)
            // Undoes applied changes lying wholly before change1 first, keeping diff ordered.
            copySegments(index2, findStartSegment)
            // Each branch returns the first applied segment not yet written to diff.
            index2 = when {
                hasIntersection1 -> when {
                    hasIntersection2 -> handleMatchingSegment(change1, findStartSegment, findEndSegment)
                    else -> handleBeforeSegment(change1, findStartSegment, findEndSegment)
                }
                else -> when {
                    hasIntersection2 -> handleAfterSegment(change1, findStartSegment, findEndSegment)
                    else -> consumeChange(change1, findStartSegment, findEndSegment)
                }
            }
            ++index1
        }
        while (index1 < changes1.size) {
            // These applying changes lie past every applied range, so they are shifted by the last
            // applied change.
            addTranslatedChange(changes2.size - 1, changes1[index1])
            ++index1
        }
        copySegments(index2, changes2.size)
        return diff
    }

    private data class FindResult(val hasIntersection: Boolean, val nearestOrIntersectedSegment: Int)

    /**
     * Hits when start <= offset < end, or when an empty range starts at offset. For applied ranges
     * 2..4 and 7..9, offset 8 returns (true, 1) and offset 5 returns (false, 1).
     */
    private fun findStartSegment(offset: Int, startIdx: Int): FindResult {
        var idx = startIdx
        for (ch in changes2.subList(startIdx, changes2.size)) {
            val change2OldRange = ch.oldRange
            if (change2OldRange.startOffset > offset) return FindResult(false, idx)
            if (change2OldRange.contains(offset) || change2OldRange.startOffset == offset) return FindResult(true, idx)
            ++idx
        }
        return FindResult(false, changes2.size)
    }

    /**
     * Unlike the start search, an applied range that ends exactly at offset counts as a hit, so
     * start <= offset <= end.
     */
    private fun findEndSegment(offset: Int, startIdx: Int): FindResult {
        var result = FindResult(false, changes2.size)
        var idx = startIdx
        for (i in startIdx until changes2.size) {
            val ch = changes2[i]
            val change2OldRange = ch.oldRange
            if (change2OldRange.startOffset > offset) {
                result = FindResult(false, idx)
                break
            }
            if (change2OldRange.contains(offset) || change2OldRange.endOffset == offset) {
                result = FindResult(true, idx)
                break
            }
            ++idx
        }
        return result
    }

    private fun handleMatchingSegment(change1: RangePair, seg1: Int, seg2: Int): Int {
        if (seg1 == seg2) {
            val change2 = changes2[seg1]
            // The same original range was replaced by both maps, so only the text difference is
            // emitted and the applied segment is consumed.
            if (change2.oldRange == change1.oldRange) {
                val newText = change1.newText
                val newText1 = change2.newText
                val diff = diffTexts(change2.newRange.startOffset, newText, newText1)
                if (diff != null)
                    // The local val shadows the field, hence this.diff.
                    this.diff.add(diff)

                return seg2 + 1
            }
        }
        addTranslatedChange(seg1, change1)
        copySegments(seg1, seg2)
        return seg2
    }

    private fun consumeChange(change: RangePair, seg1: Int, seg2: Int): Int {
        // seg1 equal to size means change1 follows every applied range; translation is then
        // clamped to the last one.
        addTranslatedChange(if (seg1 == changes2.size) changes2.size - 1 else seg1, change)
        if (seg1 != seg2) {
            copySegments(seg1, seg2)
        }
        return seg2
    }

    /**
     * Only change1's start falls inside an applied range.
     */
    private fun handleBeforeSegment(change1: RangePair, seg1: Int, seg2: Int): Int {
        addTranslatedChange(seg1, change1)
        copySegments(seg1, seg2)
        return seg2
    }

    /**
     * Only change1's end falls inside an applied range.
     */
    private fun handleAfterSegment(change1: RangePair, seg1: Int, seg2: Int): Int {
        addTranslatedChange(seg1, change1)
        copySegments(seg1, seg2)
        return seg2
    }

    private fun addTranslatedChange(seg1: Int, change1: RangePair) {
        val change2 = changes2[seg1]
        // Example: applied old 5..8 became 5..10 and applying old is 12..14. The applied range
        // ends before 12, so the distance is 12 - 8 = 4 and the start becomes 10 + 4 = 14.
        // Otherwise the distance is measured from the applied start and may be negative.
        val isPlaceBefore = change2.oldRange.startOffset < change1.oldRange.startOffset &&
                change2.oldRange.endOffset <= change1.oldRange.startOffset
        val offsetToOriginal = if (isPlaceBefore)
            change1.oldRange.startOffset - change2.oldRange.endOffset
        else change1.oldRange.startOffset - change2.oldRange.startOffset

        val translatedStartOffset = if (isPlaceBefore) (change2.newRange.endOffset + offsetToOriginal) else (change2.newRange.startOffset + offsetToOriginal)
        val oldRange = TextRange.from(translatedStartOffset, change1.oldRange.length)
        val newRange = TextRange.from(translatedStartOffset, change1.newRange.length)
        val intersects = change2.oldRange.intersects(change1.oldRange)
        // A translated change overlapping the applied range loses its side preference.
        val range = RangePair(oldRange, newRange, change1.newText, if (intersects) TextModificationSide.NotSpecified else change1.modificationSide)
        diff.add(range)
    }

    private fun copySegments(from: Int, to: Int) {
        for (range2 in changes2.subList(from, to)) {
            val copy = copySegment(range2)
            diff.add(copy)
        }
    }

    /**
     * Swaps the roles: the current range is the applied result, and the replacement is the
     * original initial text, which undoes the applied change.
     */
    private fun copySegment(ch: RangePair): RangePair {
        val newRange = ch.newRange
        val oldRange = TextRange.from(newRange.startOffset, ch.oldRange.length)
        val charSequence = initialText.subtext(ch.oldRange.startOffset, ch.oldRange.endOffset)
        val newText = CharArrayUtil.createImmutableCharSequence(charSequence)
        return RangePair(newRange, oldRange, newText, TextModificationSide.NotSpecified)
    }

    /**
     * Example: startOffset 10, newText1 "abcXd", newText2 "abcYYd". The prefix is 3 and the suffix
     * is 1, giving current range 13..15, target 13..14 and text "X". Identical texts give null.
     */
    private fun diffTexts(startOffset: Int, newText1: ImmutableCharSequence, newText2: CharSequence): RangePair? {
        val prefix = newText1.getCommonPrefixLength(newText2)
        val suffix = newText1.getCommonSuffixLength(newText2, prefix)
        var oldLength = newText1.length - prefix - suffix
        var newLength = newText2.length - prefix - suffix
        val start = startOffset + prefix
        var newRange = TextRange.from(start, newLength)
        var oldRange = TextRange.from(start, oldLength)

        if (newRange.isEmpty && oldRange.isEmpty) return null
        val charSequence = newText1.subtext(prefix, newText1.length - suffix)
        val immutableCharSequence = CharArrayUtil.createImmutableCharSequence(charSequence)
        return RangePair(newRange, oldRange, immutableCharSequence, TextModificationSide.NotSpecified)

    }
    companion object {
        /**
         * Both maps are sorted against initialText so that their offsets share one coordinate
         * system.
         */
        fun build(applyingMap: TextModificationMap, appliedMap: TextModificationMap, initialText: ImmutableCharSequence): List<RangePair> =
            TextModificationMapsDiff(applyingMap.getSortedPairs(initialText), appliedMap.getSortedPairs(initialText), initialText).buildDiff()
                .asReversed()

        @TestOnly
        fun build(applyingMap: List<RangePair>, appliedMap: List<RangePair>, initialText: ImmutableCharSequence): List<RangePair> =
            TextModificationMapsDiff(applyingMap, appliedMap, initialText).buildDiff().asReversed()
    }
}
