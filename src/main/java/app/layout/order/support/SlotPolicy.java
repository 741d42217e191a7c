package app.layout.order.support;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;

/**
 * How many lane slots a node side gets, and whether they have one fixed width.
 */
interface SlotPolicy {
    boolean usesFixedSlots();

    int slotCount(Node2 node, CoreLayoutGraph graph);

    double fixedWidth();
}
