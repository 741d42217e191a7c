/*
 * Orders GenerateWindowElementModel objects by their current indexInList, so elements without a
 * value (null) come first.
 */
package com.jetbrains.rider.refactorings.Pages

import com.jetbrains.rider.model.refactorings.GenerateWindowElementModel
import kotlin.comparisons.compareValues

class ElementIndexComparator: Comparator<Any> {
    override fun compare(p0: Any, p1: Any): Int {
        val p0Model = p0 as GenerateWindowElementModel
        val p1Model = p1 as GenerateWindowElementModel

        return compareValues(p0Model.indexInList.valueOrNull, p1Model.indexInList.valueOrNull);
    }
}
