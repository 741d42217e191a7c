/*
 * Extends the empty task view by forwarding predecessors, visible finish, attribute, value and
 * note to the wrapped view, while start, successors, holder and label stay null.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.layout.Constraint;
import java.util.Collection;

class DefaultTaskView extends EmptyTaskView {
    DefaultTaskView(Edge2 e, TaskView v) {
        super(e, v);
    }

    // Accessing

    public boolean isFixed() {
        // A finish-binding constraint is checked before a start-binding one, so a constraint
        // binding both counts as fixed; with no constraint or neither binding, visibility decides.
        Constraint constraint = this.base.getVisibleFinish();

        if (constraint != null) {
            if (constraint.bindsFinish()) {
                return true;
            }

            if (constraint.bindsStart()) {
                return false;
            }
        }

        return this.isVisible();
    }

    public Collection getPredecessors() {
        return this.base.getPredecessors();
    }

    public Constraint getVisibleFinish() {
        return this.base.getVisibleFinish();
    }

    public Object getAttribute() {
        return this.base.getAttribute();
    }

    public Object getValue() {
        return this.base.getValue();
    }

    public Object getNote() {
        return this.base.getNote();
    }
}
