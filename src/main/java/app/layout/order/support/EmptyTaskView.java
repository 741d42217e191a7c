/*
 * Base task view for one edge that takes duration, slack, calendar, index, enabled and visible
 * state from a wrapped view and answers null for group, constraints, neighbour collections, label,
 * holder, note, attribute and value. It reports kind code 0, counts as fixed exactly when visible,
 * rejects setEnabled and passes setFlag to the wrapped view. withLink returns a detached TaskCopy
 * and leaves this view unchanged.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.graph.Node2;
import app.layout.Constraint;
import java.util.Collection;

class EmptyTaskView implements MutableTaskView {
    final Edge2 task;
    final TaskView base;

    // Constructor

    EmptyTaskView(Edge2 task, TaskView view) {
        this.task = task;
        this.base = view;
    }

    // Accessing

    public Edge2 getTask() {
        return this.task;
    }

    public double getDuration() {
        return this.base.getDuration();
    }

    public double getSlack() {
        return this.base.getSlack();
    }

    public Calendar getCalendar() {
        return this.base.getCalendar();
    }

    public int getIndex() {
        return this.base.getIndex();
    }

    public byte getKindCode() {
        return (byte) 0;
    }

    public Node2 getGroup() {
        return null;
    }

    public Object getAttribute() {
        return null;
    }

    public Constraint getVisibleFinish() {
        return null;
    }

    public Collection getPredecessors() {
        return null;
    }

    public Object getLabel() {
        return null;
    }

    public Constraint getVisibleStart() {
        return null;
    }

    public Collection getSuccessors() {
        return null;
    }

    public Object getHolder() {
        return null;
    }

    public Object getNote() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public boolean isFixed() {
        return this.isVisible();
    }

    public boolean isEnabled() {
        return this.base.isEnabled();
    }

    public boolean isVisible() {
        return this.base.isVisible();
    }

    // Mutating

    public void setEnabled(boolean value) {
        // Enabled state comes from the wrapped view, so this view cannot be switched itself;
        // ConditionalView overrides this with its own flag.
        throw new UnsupportedOperationException();
    }

    public void setFlag(boolean value) {
        this.base.setFlag(value);
    }

    // Copying

    public TaskView withLink(boolean kind, Constraint link) {
        boolean notMeta = Toggles.active;

        TaskCopy copy;

        // The link fills only one constraint slot, the start slot for kind true and the finish
        // slot for false, as ConditionalView.withLink places them; the other slot is null whatever
        // this view's constraints are. An enabled view's copy is marked enabled and takes
        // predecessors, successors, note and holder in that order; a disabled one takes the
        // mirrored order and stays unmarked.
        if (this.isEnabled()) {
            copy      = new TaskCopy(this.getTask(), this.getCalendar(), kind ? null : link, this.getPredecessors(),
                                     kind ? link : null, this.getSuccessors(), this.getNote(), this.getHolder(),
                                     this.getDuration(), this.getSlack(), this.getIndex());

            copy.setEnabled(true);

            if (!notMeta) {
                copy.setFlag(this.isVisible());
                return copy;
            }
        }

        copy      = new TaskCopy(this.getTask(), this.getCalendar(), kind ? link : null, this.getSuccessors(),
                                 kind ? null : link, this.getPredecessors(), this.getHolder(), this.getNote(),
                                 this.getDuration(), this.getSlack(), this.getIndex());

        copy.setFlag(this.isVisible());
        return copy;
    }
}
