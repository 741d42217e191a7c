/*
 * Orders TaskItem objects of a single kind: kinds 0 and 2 by their handle's priority, every other
 * kind by the handle's rank, with ties putting marked items before unmarked ones.
 */
package app.layout.order.support;

import app.util.Comparisons;
import java.util.Comparator;

class TaskOrderComparator implements Comparator {
    private TaskOrderComparator() {
    }

    TaskOrderComparator(TaskOrderAccess access) {
        this();
    }

    // Comparing

    public int compare(Object first, Object second) {
        TaskItem firstItem = (TaskItem) first;
        TaskItem secondItem = (TaskItem) second;

        // On equal keys, a marked first item against an unmarked second yields -1, the reverse
        // yields 1, and two marked or two unmarked items give 0.
        int result;
        int kind = TaskItem.kindOf(firstItem);

        // Items of different kinds have no order here, so sorting a mix of kinds throws
        // IllegalStateException.
        if (kind != TaskItem.kindOf(secondItem)) {
            throw new IllegalStateException();
        }

        // Kinds 0 and 2 are ordered by priority, all others by rank.

        if (kind == 0 || kind == 2) {
            result = Comparisons.compare(TaskItem.handleOf(firstItem).priority(), TaskItem.handleOf(secondItem).priority());
        } else {
            result = Comparisons.compare(TaskItem.handleOf(firstItem).rank(), TaskItem.handleOf(secondItem).rank());
        }

        // On a tie, marked items come first.

        return result != 0 ? result : TaskItem.isMarked(firstItem)
                                       ? (TaskItem.isMarked(secondItem) ? 0 : -1)
                                       : (TaskItem.isMarked(secondItem) ? 1 : 0);
    }
}
