/*
 * Orders checkbox tree nodes by the text of their GenerateWindowGroupingObjectModel, with null
 * text first; any other node or object type fails the cast with an exception.
 */
package com.jetbrains.rider.refactorings.Pages

import com.intellij.ui.CheckedTreeNode
import com.jetbrains.rider.model.refactorings.GenerateWindowGroupingObjectModel
import kotlin.comparisons.compareValues

class GroupingNodeTextComparator: Comparator<Any> {
    override fun compare(p0: Any, p1: Any): Int {
        val p0Model = (p0 as CheckedTreeNode).userObject as GenerateWindowGroupingObjectModel
        val p1Model = (p1 as CheckedTreeNode).userObject as GenerateWindowGroupingObjectModel

        return compareValues(p0Model.text, p1Model.text)
    }
}
