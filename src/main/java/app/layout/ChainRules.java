/*
 * Holds three segments, a key, a value and the source edge, and serves as a rule provider whose
 * bounds come from the primary segment. All fields are final and set once in the constructor.
 * Other package code reads them through static accessors that take the instance as an argument,
 * rather than through instance getters.
 */
package app.layout;

import core.geom.Bounds;
import core.geom.RuleProvider;
import core.geom.Segment;
import app.graph.Edge2;

class ChainRules implements RuleProvider {
    private final Segment primary;
    private final Segment secondary;
    private final Segment tertiary;
    private final Object key;
    private final Object value;
    private final Edge2 source;

    /**
     * No argument is checked for null. A null primary only fails later, when getBounds
     * dereferences it.
     */
    ChainRules(Segment primary, Segment secondary, Segment tertiary, Object key, Object value, Edge2 source) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.key = key;
        this.value = value;
        this.source = source;
    }

    /**
     * The bounds come only from the primary segment. The secondary and tertiary segments never
     * affect them.
     */
    public Bounds getBounds() {
        return this.primary.getBounds();
    }

    static Segment getPrimary(ChainRules chain) {
        return chain.primary;
    }

    static Segment getSecondary(ChainRules chain) {
        return chain.secondary;
    }

    static Segment getTertiary(ChainRules chain) {
        return chain.tertiary;
    }

    static Edge2 getSource(ChainRules chain) {
        return chain.source;
    }

    static Object getKey(ChainRules chain) {
        return chain.key;
    }

    static Object getValue(ChainRules chain) {
        return chain.value;
    }
}
