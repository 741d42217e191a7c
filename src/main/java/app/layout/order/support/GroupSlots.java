package app.layout.order.support;

/**
 * The lanes of a node's four sides, three per side.
 */
interface GroupSlots {
    LaneTiming firstSlot(int index);

    LaneTiming middleSlot(int index);

    LaneTiming lastSlot(int index);
}
