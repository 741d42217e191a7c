/*
 * Represents a text edit as an old range, a new range, the inserted text and a side, and converts,
 * trims and applies such edits. toTextChange turns rd text changes into RangePairs, optimize
 * narrows a pair against the text it applies to, and applyChange writes a pair into an IntelliJ
 * Document.
 */
@file:RiderOnly

package com.jetbrains.rider.editorActions

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.util.text.CharArrayUtil
import com.intellij.util.text.ImmutableCharSequence
import com.jetbrains.rd.rdtext.intrinsics.RdTextChange
import com.jetbrains.rd.rdtext.intrinsics.RdTextChangeKind
import com.jetbrains.rdclient.RiderOnly
import com.jetbrains.rdclient.util.getCommonPrefixLength
import com.jetbrains.rdclient.util.getCommonSuffixLength

/**
 * One modification of a text: [oldRange] in the text before it, [newRange] in the text after it, the
 * [newText] that fills [newRange], and the side an insert sticks to.
 */
data class RangePair(
    val oldRange: TextRange,
    val newRange: TextRange,
    val newText: ImmutableCharSequence,
    val modificationSide: TextModificationSide
) {
    /**
     * Turns the String into the ImmutableCharSequence the primary constructor takes, via
     * CharArrayUtil.
     */
    constructor(oldRange: TextRange, newRange: TextRange, newText: String, modificationSide: TextModificationSide) :
        this(oldRange, newRange, CharArrayUtil.createImmutableCharSequence(newText), modificationSide)

    /** Nothing was removed and nothing put in. */
    val isEmpty: Boolean
        get() = oldRange.isEmpty && newRange.isEmpty
}

/**
 * Change in length: replacing [5,8) with five characters at [5,10) gives 2, and a pure delete
 * gives minus the old length.
 */
val RangePair.delta: Int
    get() = newRange.length - oldRange.length

/**
 * Moves only newRange; for example, [5,10) shifted by 3 becomes [8,13), while oldRange, text and
 * side stay.
 */
fun RangePair.shiftNewRange(delta: Int) =
    RangePair(oldRange, newRange.shiftRight(delta), newText,modificationSide)


fun RdTextChange.toTextChange() =
    RangePair(TextRange.from(startOffset, old.length),
        TextRange.from(startOffset, new.length),
        new,
        when(kind) {
            RdTextChangeKind.InsertRightSide -> TextModificationSide.RightSide
            RdTextChangeKind.InsertLeftSide -> TextModificationSide.LeftSide
            RdTextChangeKind.PromoteVersion -> throw IllegalArgumentException("Unexpected kind")
            RdTextChangeKind.Reset -> throw IllegalArgumentException("Unexpected kind")
            else -> TextModificationSide.NotSpecified
        })

/**
 * Drops what the old text and newText share at both ends: with "abcXdef", both ranges [0,7) and
 * newText "abcYdef", a shared prefix and suffix of 3 give ranges [3,4) and text "Y". oldRange must
 * lie inside initialDocumentText.
 */
fun RangePair.optimize(initialDocumentText: CharSequence): RangePair {
    if (isEmpty) return this
    val rInitial = oldRange
    val rEvt = newRange

    var startInit = rInitial.startOffset
    var endInit = rInitial.endOffset

    var startEvt = rEvt.startOffset
    var endEvt = rEvt.endOffset

    val rDocument = initialDocumentText.subSequence(startInit, endInit)
    val rEvent: ImmutableCharSequence = newText

    val commonPrefixLength = getCommonPrefixLength(rDocument, rEvent)

    val commonSuffixLength = getCommonSuffixLength(rDocument, rEvent, commonPrefixLength)

    // An untrimmed pair comes back as is and keeps its side, while a trimmed pair gets
    // NotSpecified.
    if (commonPrefixLength == 0 && commonSuffixLength == 0) return this

    startInit += commonPrefixLength
    endInit -= commonSuffixLength

    startEvt += commonPrefixLength
    endEvt -= commonSuffixLength

    val newStringEvt = rEvent.subtext(commonPrefixLength, rEvent.length - commonSuffixLength)

    return RangePair(
        TextRange(startInit, endInit), TextRange(startEvt, endEvt),
        newStringEvt,
        TextModificationSide.NotSpecified
    )
}

fun RangePair.applyChange(document: Document) {
    val oldRange = this.oldRange
    val newRange = this.newRange
    when (this.modificationSide) {
        // Replace, delete or insert is chosen by which ranges are empty; when both are empty the
        // document is left as it is.
        TextModificationSide.NotSpecified -> {
            if (!oldRange.isEmpty && !newRange.isEmpty) document.replaceString(
                oldRange.startOffset,
                oldRange.endOffset,
                this.newText
            )
            else if (!oldRange.isEmpty && newRange.isEmpty) document.deleteString(
                oldRange.startOffset,
                oldRange.endOffset
            )
            else if (oldRange.isEmpty && !newRange.isEmpty) document.insertString(
                oldRange.startOffset,
                this.newText
            )
        }

        // For an insert, the span also covers the next character if there is one. In "abc",
        // inserting "X" at 1 replaces [1,2) with "Xb", giving "aXbc"; at the document end it is a
        // plain insert.
        TextModificationSide.LeftSide -> {
            val maxOffset = minOf(document.textLength, oldRange.endOffset + 1)
            val newFullString = "${this.newText}${document.getText(TextRange(oldRange.endOffset, maxOffset))}"
            document.replaceString(oldRange.startOffset, maxOffset, newFullString)
        }

        // The span covers the previous character instead. In "abc", inserting "X" at 1 replaces
        // [0,1) with "aX"; at offset 0 the span is empty.
        TextModificationSide.RightSide -> {
            val minOffset = maxOf(0, oldRange.startOffset - 1)
            val newFullString = "${document.getText(TextRange(minOffset, oldRange.startOffset))}${this.newText}"
            document.replaceString(minOffset, oldRange.startOffset, newFullString)
        }
    }
}
