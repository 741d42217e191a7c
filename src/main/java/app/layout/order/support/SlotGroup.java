/*
 * Holds twelve lanes for a node, three for each of four directions, plus a lazily created list of
 * dependency edges. The constructor picks one lane class for all twelve: ScaledLane with the
 * policy's fixed width when the policy uses fixed slots with exactly one slot for the node,
 * otherwise WeightedLane when some outgoing edge has a positive duration and PlainLane when none
 * does. The accessors wrap a direction number onto its three lanes and read lane lengths from the
 * node's layout.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.HullNode;
import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;

class SlotGroup implements GroupSlots {
    private NodeLayout2 context;
    private EdgeUpdate dependencies;
    private LaneTiming[] slots;

    SlotGroup(Node2 node, CoreLayoutGraph graph, SlotPolicy slotPolicy, ViewLookup viewLookup) {
        boolean notMeta = Toggles.active;
        this.context   = graph.layoutOf(node);
        // Slot 3*d holds direction d's first lane, 3*d+1 its middle lane and 3*d+2 its last lane,
        // the only one of the three built with the true flag.
        this.slots     = new LaneTiming[12];

        // Three slots for each of the four directions.

        if (!slotPolicy.usesFixedSlots() || slotPolicy.slotCount(node, graph) != 1) {
            if (this.hasPositiveDuration(node, viewLookup)) {
                this.slots[ 0] = new WeightedLane(this.context,  0, false, viewLookup);
                this.slots[ 1] = new WeightedLane(this.context,  0, false, viewLookup);
                this.slots[ 2] = new WeightedLane(this.context,  0, true , viewLookup);
                this.slots[ 3] = new WeightedLane(this.context,  1, false, viewLookup);
                this.slots[ 4] = new WeightedLane(this.context,  1, false, viewLookup);
                this.slots[ 5] = new WeightedLane(this.context,  1, true , viewLookup);
                this.slots[ 6] = new WeightedLane(this.context,  2, false, viewLookup);
                this.slots[ 7] = new WeightedLane(this.context,  2, false, viewLookup);
                this.slots[ 8] = new WeightedLane(this.context,  2, true , viewLookup);
                this.slots[ 9] = new WeightedLane(this.context,  3, false, viewLookup);
                this.slots[10] = new WeightedLane(this.context,  3, false, viewLookup);
                this.slots[11] = new WeightedLane(this.context,  3, true , viewLookup);

                if (!notMeta) {
                    return;
                }
            }

            // Plain lanes are the choice when the node's outgoing edges carry no positive
            // duration.
            this.slots[ 0] = new PlainLane(this.context,  0, false);
            this.slots[ 1] = new PlainLane(this.context,  0, false);
            this.slots[ 2] = new PlainLane(this.context,  0, true);
            this.slots[ 3] = new PlainLane(this.context,  1, false);
            this.slots[ 4] = new PlainLane(this.context,  1, false);
            this.slots[ 5] = new PlainLane(this.context,  1, true);
            this.slots[ 6] = new PlainLane(this.context,  2, false);
            this.slots[ 7] = new PlainLane(this.context,  2, false);
            this.slots[ 8] = new PlainLane(this.context,  2, true);
            this.slots[ 9] = new PlainLane(this.context,  3, false);
            this.slots[10] = new PlainLane(this.context,  3, false);
            this.slots[11] = new PlainLane(this.context,  3, true);

            if (!notMeta) {
                return;
            }
        }

        // Reached for a fixed-slot policy that gives this node exactly one slot; all twelve lanes
        // share the same fixed width.
        double length = slotPolicy.fixedWidth();

        this.slots[ 0] = new ScaledLane(this.context,  0, length, false);
        this.slots[ 1] = new ScaledLane(this.context,  0, length, false);
        this.slots[ 2] = new ScaledLane(this.context,  0, length, true);
        this.slots[ 3] = new ScaledLane(this.context,  1, length, false);
        this.slots[ 4] = new ScaledLane(this.context,  1, length, false);
        this.slots[ 5] = new ScaledLane(this.context,  1, length, true);
        this.slots[ 6] = new ScaledLane(this.context,  2, length, false);
        this.slots[ 7] = new ScaledLane(this.context,  2, length, false);
        this.slots[ 8] = new ScaledLane(this.context,  2, length, true);
        this.slots[ 9] = new ScaledLane(this.context,  3, length, false);
        this.slots[10] = new ScaledLane(this.context,  3, length, false);
        this.slots[11] = new ScaledLane(this.context,  3, length, true);
    }

    /**
     * Stops at the first out-edge whose view has a duration above zero; a node without out-edges,
     * or with only zero or negative durations, yields false.
     */
    private boolean hasPositiveDuration(Node2 node, ViewLookup viewLookup) {
        boolean notMeta = Toggles.active;

        for (EdgeCursor outgoingEdges = node.outEdges(); outgoingEdges.hasNext(); outgoingEdges.advance()) {
            double duration = viewLookup.viewOf(outgoingEdges.current()).getDuration();

            if (notMeta) {
                return duration != 0.0;
            }

            if (duration > 0.0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The mask wraps any int onto 0 to 3 before scaling by three, so index -1 becomes direction 3
     * and slot 9, and index 5 becomes direction 1 and slot 3.
     */
    public LaneTiming firstSlot(int index) {
        return this.slots[3 * ((4 + index) & 3)];
    }

    public LaneTiming lastSlot(int index) {
        return this.slots[3 * ((4 + index) & 3) + 2];
    }

    public LaneTiming middleSlot(int index) {
        return this.slots[3 * ((4 + index) & 3) + 1];
    }

    /**
     * Odd directions 1 and 3 use the layout's height and even ones its width; the value is read
     * from the layout captured at construction on each call.
     */
    public double laneLength(int axis) {
        return (((4 + axis) & 3) & 1) == 1 ? this.context.getHeight() : this.context.getWidth();
    }

    /**
     * Adds the first, middle and last lane counts of one direction, using the same wrapping as the
     * slot accessors.
     */
    public int totalCount(int axis) {
        int axisIndex = 3 * ((4 + axis) & 3);
        return (this.slots[axisIndex++].getCount()
                + this.slots[axisIndex++].getCount()
                + this.slots[axisIndex++].getCount());
    }

    public void addDependency(Edge2 edge) {
        // The list exists only after the first add, so getDependencies returns null until then, a
        // case getFirstDependency handles by returning null.
        if (this.dependencies == null) {
            this.dependencies = new EdgeUpdate();
        }

        this.dependencies.add(edge);
    }

    public EdgeUpdate getDependencies() {
        return this.dependencies;
    }

    public HullNode getFirstDependency() {
        return this.dependencies == null ? null : this.dependencies.firstCell();
    }
}
