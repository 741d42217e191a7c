/*
 * Abstract group step with an ordinal fixed at construction, a selection flag that starts false,
 * and a children list that stays null until setChildren is called. Subclasses supply reset and
 * apply, and EntryCollection reads the children as label candidates.
 */
package app.layout.core;

import app.graph.CoreYList;
import app.layout.CoreLayoutGraph;

abstract class LayoutStep {
    public final static int STATE_OFF = 0;
    public final static int STATE_ON = 1;

    private boolean selected;
    private int order;
    protected int level;
    protected CoreYList children;

    public LayoutStep(int ordinal) {
        this.order = ordinal;
        selected = false;
    }

    public abstract void reset();

    public int getOrder() {
        return order;
    }

    public abstract void apply(CoreLayoutGraph layout);

    public CoreYList getChildren() {
        return children;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean yesno) {
        selected = yesno;
    }

    void setChildren(CoreYList children) {
        this.children = children;
    }
}
