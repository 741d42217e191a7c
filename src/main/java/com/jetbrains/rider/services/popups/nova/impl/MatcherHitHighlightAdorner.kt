/*
 * Highlights the parts of a popup item's display and tail text that a matcher hits, returning
 * styled copies cached per item and text. Match offsets come from the item's search text. Offsets
 * before the display text's length map into the display text. When searching all text, offsets
 * past one separator character map into the tail text.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.codeStyle.MinusculeMatcher
import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.rd.ui.util.RichText
import com.jetbrains.rider.services.popups.nova.AdornedPopupItemTexts
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.PopupItemAdorner
import com.jetbrains.rider.services.popups.nova.SearchByKind

class MatcherHitHighlightAdorner(private val matcher: MinusculeMatcher, private val searchBy: SearchByKind) : PopupItemAdorner {
    /**
     * Includes the current texts, so a change in an item's display or tail text yields a fresh
     * adornment rather than a stale cached one.
     */
    private data class Key(val item: PopupItem, val displayText: String, val tailText: String?)

    private val cache = mutableMapOf<Key, AdornedPopupItemTexts>()

    override fun adornItemText(item: PopupItem): AdornedPopupItemTexts {
        return cache.getOrPut(Key(item, item.displayName.text, item.tailText?.text)) {
            val textRanges = matcher.matchingFragments(getTextForSearch(item, searchBy))
            if (textRanges == null) {
                // No match: keep the original texts
                AdornedPopupItemTexts(item.displayName, item.tailText)
            }
            else {
                // Clones so that styling never alters the item's own texts.
                val displayText = item.displayName.clone()
                val tailText = item.tailText?.clone()
                val displayTextRange = TextRange(0, displayText.text.length)
                // Example: display "Foo" and tail "Bar" give display range [0,3) and tail range
                // [4,7) in search-text offsets.
                val tailTextRange = tailText?.text?.length?.let { TextRange(0, it) }
                    ?.shiftRight(displayTextRange.length + 1) // +1 for the separator

                for (textRange in textRanges) {
                    if (displayTextRange.contains(textRange.startOffset)) {
                        // Non-null because the fragment starts inside the range. A fragment
                        // running past the display end is clipped, so its remainder is not styled
                        // in the tail.
                        val intersection = textRange.intersection(displayTextRange)!!
                        displayText.addStyle(SimpleTextAttributes.STYLE_SEARCH_MATCH, intersection)
                    }
                    else if (searchBy == SearchByKind.AllText && tailText != null && tailTextRange!!.contains(textRange.startOffset)) {
                        val intersection = textRange.intersection(tailTextRange)!!

                        // Align to the start of the tail text
                        val shiftedIntersection = intersection.shiftRight(-displayTextRange.length - 1)
                        tailText.addStyle(SimpleTextAttributes.STYLE_SEARCH_MATCH, shiftedIntersection)
                    }
                }
                AdornedPopupItemTexts(displayText.toRichText(), tailText?.toRichText())
            }
        }
    }
}
