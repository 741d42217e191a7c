/*
 * Orders objects by the route segment each one maps to in the lookup map. It compares first by the
 * direction class that PositionUtil assigns under the rules, then by one coordinate within a
 * class.
 */
package app.layout;

import app.geom.RouteEdge;
import app.geom.Rules;
import app.graph.DataMap;
import app.util.CompareUtil;

import java.util.Comparator;

/**
 * A simple comparator that compares the position of
 * two segments in accordance with the given set
 * of rules.
 */
class RuleComparator implements Comparator {
    private final Rules rules;
    private final DataMap lookup;

    private RuleComparator(Rules rules, DataMap lookup) {
        this.rules = rules;
        this.lookup = lookup;
    }

    public int compare(Object obj, Object obj2) {
        RouteEdge seg1 = (RouteEdge) this.lookup.get(obj);
        RouteEdge seg2 = (RouteEdge) this.lookup.get(obj2);
        // Within one class, class 1 sorts by ascending x, class 2 by descending x, class 4 by
        // ascending y, and every other class by descending y. For example, two class-2 segments at
        // x 5 and x 9 put the one at 9 first.
        int dir = PositionUtil.classify(this.rules, seg1);
        int res = CompareUtil.compare(dir, PositionUtil.classify(this.rules, seg2));
        if (res != 0) {
            return res;
        } else if (dir == 1) {
            return CompareUtil.compare(seg1.getX(), seg2.getX());
        } else if (dir == 2) {
            return CompareUtil.compare(seg2.getX(), seg1.getX());
        } else if (dir == 4) {
            return CompareUtil.compare(seg1.getY(), seg2.getY());
        } else {
            return CompareUtil.compare(seg2.getY(), seg1.getY());
        }
    }

    // Package-visible access to the private constructor.
    RuleComparator(Rules rules, DataMap lookup, ComparatorTag tag) {
        this(rules, lookup);
    }
}
