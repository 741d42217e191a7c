/*
 * Orders GenerateWindowElementModel objects by text, with null first; any other type throws a
 * ClassCastException.
 */
package com.jetbrains.rider.refactorings.Pages

import com.jetbrains.rider.model.refactorings.GenerateWindowElementModel
import kotlin.comparisons.compareValues

class ElementTextComparator : Comparator<Any> {
    override fun compare(p0: Any, p1: Any): Int {
        val p0Model = p0 as GenerateWindowElementModel
        val p1Model = p1 as GenerateWindowElementModel

        return compareValues(p0Model.text, p1Model.text)
    }
}
