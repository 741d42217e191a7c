package core.geom;

import java.util.Comparator;

/**
 * EventComparator.
 */
class EventComparator implements Comparator {

    /**
     * Compares events by x, then by kind.
     *
     * @param a Event.
     * @param b Event.
     * @return -1, 0, or 1.
     */
    public int compare(Object a, Object b) {
        Event aEvent = (Event)a;
        Event bEvent = (Event)b;

        if (aEvent.x < bEvent.x) return -1; // test by x-axis
        if (aEvent.x > bEvent.x) return 1;  // test by x-axis

        // events have same x-value
        if (aEvent.kind == 1 && bEvent.kind == 0) return 1;
        // At equal x, kind 0 sorts before kind 1; any other pair of kinds compares equal.
        if (aEvent.kind == 0 && bEvent.kind == 1) return -1;

        return 0;
    }

    /**
     * Always returns false.
     *
     * @param obj object.
     * @return boolean
     */
    public boolean equals(Object obj) {
        // Returning false means this comparator is never reported equal to any other object,
        // itself included.
        return false;
    }
    

}
