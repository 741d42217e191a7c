package app.layout.order.support;

import app.layout.Constraint;

/**
 * A task view that can be switched on and off and copied with a new start or finish link.
 */
interface MutableTaskView extends TaskView {
    void setEnabled(boolean value);

    /**
     * A view with link as its start (kind true) or finish (kind false).
     */
    TaskView withLink(boolean kind, Constraint link);
}
