/*
 * Orders LayoutEntry objects by rank, highest first. Ranks 3 and 1 compare as -1, so the entry
 * with rank 3 sorts ahead; equal ranks compare as 0.
 */
package app.layout.core;

import java.util.Comparator;

class WeightComparator implements Comparator {

    private final Arranger arranger;

    WeightComparator(Arranger arranger) {
        this.arranger = arranger;
    }

    public int compare(Object first, Object second) {
        LayoutEntry res1 = (LayoutEntry) first;
        LayoutEntry res2 = (LayoutEntry) second;

        if (res1.rank > res2.rank) {
            return -1;
        } else if (res1.rank < res2.rank) {
            return 1;
        } else {
            return 0;
        }
    }
}
