/*
 * Record of a kind, a flagged flag, a count, a slot and a weight, read and written only through
 * static accessors that take the instance; the setters return the value they assign. The private
 * constructor is reached through the package-private one taking a ConstructorTag. Count, slot and
 * weight start at 0.
 */
package app.layout.core;

class SlotInfo {

    private byte kind;
    private int count;
    private boolean flagged;
    private int slot;
    private double weight;

    private SlotInfo(byte level, boolean fixed) {
        this.kind = level;
        this.flagged = fixed;
    }

    static int getCount(SlotInfo s) {
        return s.count;
    }

    static int setCount(SlotInfo s, int i) {
        return s.count = i;
    }

    static int setSlot(SlotInfo s, int i) {
        return s.slot = i;
    }

    static byte getKind(SlotInfo s) {
        return s.kind;
    }

    static boolean isFlagged(SlotInfo s) {
        return s.flagged;
    }

    static double setWeight(SlotInfo s, double w) {
        return s.weight = w;
    }

    static int getSlot(SlotInfo s) {
        return s.slot;
    }

    static double getWeight(SlotInfo s) {
        return s.weight;
    }

    SlotInfo(byte kind, boolean flagged, ConstructorTag tag) {
        this(kind, flagged);
    }
}
