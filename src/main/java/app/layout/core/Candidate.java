/*
 * Wraps one element for pairwise conflict checks: an arbitrary payload, a kind byte (plain,
 * movable, anchor or fixed), a RuleProvider that supplies its bounds, and optionally a label
 * candidate and a target placement. getBounds asks the provider on every call, so it reflects the
 * provider rather than a stored box.
 */
package app.layout.core;

import core.geom.Bounds;
import app.geom.Placement;
import core.geom.RuleProvider;
import app.layout.CoreLabelCandidate;

class Candidate implements RuleProvider {

    final static byte KIND_PLAIN = 0;
    final static byte KIND_MOVABLE = 1;
    final static byte KIND_ANCHOR = 2;
    final static byte KIND_FIXED = 3;
    /**
     * Set directly by the first constructor and taken from the candidate handle by the second. The
     * four-argument constructor replaces it with the target placement's bounds.
     */
    private RuleProvider bounds;
    private Object payload;
    private byte kind;
    private CoreLabelCandidate item;
    private Placement target;

    Candidate(Object payload, RuleProvider bounds, byte type) {
        this.payload = payload;
        this.bounds = bounds;
        this.kind = type;
        this.item = null;
    }

    Candidate(Object payload, CoreLabelCandidate handle, byte type) {
        this.payload = payload;
        this.item = handle;
        this.bounds = handle.getBounds();
        this.kind = type;
    }

    public Candidate(Object payload, CoreLabelCandidate handle, byte type,
            Placement rectTarget) {
        this(payload, handle, type);
        target = rectTarget;
        bounds = target.getBounds();
    }

    public Object getPayload() {
        return payload;
    }

    public RuleProvider getProvider() {
        return bounds;
    }

    public byte getKind() {
        return kind;
    }

    public CoreLabelCandidate getItem() {
        return item;
    }

    public Bounds getBounds() {
        return bounds.getBounds();
    }

    public Placement getTargetRect() {
        return target;
    }
}
