/*
 * Filters and ranks popup items against a reactive search string, using a case-insensitive matcher
 * that may hit anywhere in the text. Each change of the search string rebuilds the matcher,
 * publishes it through matcher, and rewires inputItems into myOutputItems for that value's
 * lifetime. An empty string passes items through unchanged. Per-item match results are cached for
 * one pattern and shared by the filter step and the sort comparator.
 */
package com.jetbrains.rider.services.popups.nova.impl

import com.intellij.psi.codeStyle.MinusculeMatcher
import com.intellij.psi.codeStyle.NameUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rider.services.popups.nova.PopupItem
import com.jetbrains.rider.services.popups.nova.SearchByKind
import com.jetbrains.rider.services.popups.nova.isSortable
import java.util.Comparator
import java.util.Locale

class IdentifierMatcherFilter(lifetime: Lifetime, searchString: IPropertyView<String>, searchBy: SearchByKind) : PopupItemsFilterBase() {

    companion object {
        /**
         * Marks an item the pattern misses; the filter drops only items whose cached result equals
         * this pair.
         */
        private val NOT_MATCHED = Pair(false, Int.MIN_VALUE)

        // Non-sortable items get the lowest score above NOT_MATCHED, so they are kept by the filter and
        // end up at the end after sorting.
        private val SKIP_ITEM = Pair(false, Int.MIN_VALUE + 1)

        /**
         * Returns null for an empty pattern, which makes onSearchStringChanged pass all items
         * through unsorted. The leading '*' lets the pattern match from any position, so "bar"
         * also hits "FooBar".
         */
        private fun buildMatcher(pattern: String): MinusculeMatcher? {
            if (pattern.isEmpty()) {
                return null
            }
            val minusculePattern = pattern.lowercase(Locale.US)
            val filterWords = "*$minusculePattern"
            return NameUtil.buildMatcher(filterWords, NameUtil.MatchingCaseSensitivity.NONE)
        }

        private fun onSearchStringChanged(
            filter: IdentifierMatcherFilter,
            kind: SearchByKind,
            lt: Lifetime,
            s: String
        ) {
            val matcher = buildMatcher(s)
            // Published so other code can read the current pattern; it is null while the search
            // string is empty.
            filter.myMatcher.value = matcher

            if (matcher != null) {
                // Match results are cached per item for the lifetime of this pattern
                val matchCache = mutableMapOf<PopupItem, Pair<Boolean, Int>>()
                // Orders start matches first, then higher matching degree, then case-insensitive
                // search text. Non-sortable items have no start match and a weight just above
                // Int.MIN_VALUE, so they follow other items without a start match. Two of them
                // compare as equal, so the stable sort keeps their input order.
                val comparator: Comparator<PopupItem> = Comparator { item1, item2 ->
                    val (item1IsStartMatch, item1Weight) = matchCache.getOrPut(item1) {
                        matchItem(kind, matcher, item1)
                    }
                    val (item2IsStartMatch, item2Weight) = matchCache.getOrPut(item2) {
                        matchItem(kind, matcher, item2)
                    }
                    when {
                        item1IsStartMatch != item2IsStartMatch -> if (item1IsStartMatch) -1 else 1
                        item2Weight < item1Weight -> -1
                        item2Weight > item1Weight -> 1
                        item1Weight == item2Weight && item2Weight == SKIP_ITEM.second -> 0 // Both are non-sortable, don't compare
                        else -> {
                            getTextForSearch(item1, kind).compareTo(getTextForSearch(item2, kind), true)
                        }
                    }
                }
                // The transform reruns on every change of inputItems within lt. The cache outlives
                // those runs, so an item already scored for this pattern is not matched again.
                filter.inputItems.flowInto(lt, filter.myOutputItems) {
                    it
                        .filter {
                            matchCache.getOrPut(it) { matchItem(kind, matcher, it) } != NOT_MATCHED
                        }.sortedWith(comparator)
                }
            }
            else {
                // With no pattern, the output mirrors the input as is.
                filter.inputItems.flowInto(lt, filter.myOutputItems)
            }
        }

        private fun matchItem(
            kind: SearchByKind,
            matcher: MinusculeMatcher,
            item: PopupItem
        ): Pair<Boolean, Int> {
            return when {
                // Non-sortable items are kept, but not scored
                !item.isSortable -> SKIP_ITEM
                else -> {
                    val textForSearch = getTextForSearch(item, kind)
                    // The matching fragments are the text ranges hit by the pattern
                    val textRanges = matcher.matchingFragments(textForSearch) ?: return NOT_MATCHED
                    // A higher matching degree sorts first
                    val matchingDegree = matcher.matchingDegree(textForSearch, false, textRanges)
                    // Example: pattern "foo" against "FooBar" is a start match, so it outranks
                    // "BarFoo" whatever their degrees.
                    Pair(MinusculeMatcher.isStartMatch(textRanges), matchingDegree)
                }
            }
        }

    }

    private val myMatcher = Property<MinusculeMatcher?>(null)

    val matcher: IPropertyView<MinusculeMatcher?> = myMatcher

    override val isBusy: IOptProperty<Boolean>
        get() = myIsBusy

    init {
        // view calls the handler with a nested lifetime per value, which ends when the next value
        // arrives and so tears down the previous flowInto subscription.
        searchString.view(lifetime) { lt: Lifetime, s: String -> onSearchStringChanged(this, searchBy, lt, s) }
    }
}
