/*
 * Orders Bound objects ascending by their value field through Comparisons.compare; any argument
 * that is not a Bound raises ClassCastException.
 */
package app.layout.order.support;

import app.util.Comparisons;
import java.util.Comparator;

class BoundComparator implements Comparator {
    private BoundComparator() {
    }

    BoundComparator(BoundOrderAccess access) {
        this();
    }

    // Comparing

    public int compare(Object first, Object second) {
        return Comparisons.compare(((Bound) first).value, ((Bound) second).value);
    }
}
