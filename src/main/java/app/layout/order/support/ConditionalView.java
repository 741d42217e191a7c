/*
 * Wraps one edge's task view and, while its own enabled flag is set but the wrapped view's is not,
 * shows that view mirrored: predecessors as successors, visible finish as start, note as holder.
 * In every other state it shows the wrapped predecessors, finish and note, and start, successors
 * and holder read null.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.layout.Constraint;
import java.util.Collection;

class ConditionalView extends DefaultTaskView {
    private final Edge2 edge;

    private boolean enabled;

    // Constructors

    ConditionalView(Edge2 edge, TaskView delegate) {
        super(edge, delegate);

        this.edge = edge;

        // A fresh wrapper copies the wrapped flag, so it always starts unmirrored until setEnabled
        // changes its own flag.
        this.setEnabled(delegate.isEnabled());
    }

    // Accessing

    public Edge2 getTask() {
        return this.edge;
    }

    public Collection getPredecessors() {
        return this.enabled && !this.base.isEnabled() ? null : this.base.getPredecessors();
    }

    public Collection getSuccessors() {
        return this.enabled && !this.base.isEnabled() ? this.base.getPredecessors() : null;
    }

    public Constraint getVisibleFinish() {
        return this.enabled && !this.base.isEnabled() ? null : this.base.getVisibleFinish();
    }

    public Constraint getVisibleStart() {
        return this.enabled && !this.base.isEnabled() ? this.base.getVisibleFinish() : null;
    }

    public Object getNote() {
        return this.enabled && !this.base.isEnabled() ? null : this.base.getNote();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    // Mutating

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Object getHolder() {
        return this.enabled && !this.base.isEnabled() ? this.base.getNote() : null;
    }

    // Copying

    public TaskView withLink(boolean kind, Constraint link) {
        // kind true puts link in place of the start and keeps the current finish; false keeps the
        // start and replaces the finish, both read through the mirroring getters.
        Constraint start = (kind ? link : this.getVisibleStart());
        Constraint finish = (kind ? this.getVisibleFinish() : link);
        TaskCopy copy;

        // An enabled view yields a copy marked enabled that takes finish, predecessors, start,
        // successors, note and holder in that argument order; a disabled one passes the mirrored
        // order and is not marked.
        if (this.isEnabled()) {
            boolean notMeta = Toggles.active;

            copy = new TaskCopy(this.getTask(), this.getCalendar(), finish, this.getPredecessors(),
                                start, this.getSuccessors(), this.getNote(), this.getHolder(),
                                this.getDuration(), this.getSlack(), this.getIndex());

            copy.setEnabled(true);

            if (!notMeta) {
                copy.setFlag(this.isVisible());
                return copy;
            }
        }

        copy = new TaskCopy(this.getTask(), this.getCalendar(), start, this.getSuccessors(),
                            finish, this.getPredecessors(), this.getHolder(), this.getNote(),
                            this.getDuration(), this.getSlack(), this.getIndex());
        copy.setFlag(this.isVisible());
        return copy;
    }
}
