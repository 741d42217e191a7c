/*
 * Abstract task view that forwards every query and setFlag to an inner view, as a base for views
 * that override only some answers. Enabling is forwarded only when the inner view is mutable, and
 * withLink swaps the inner view for the copy the inner view returns, so the decorator keeps its
 * identity while its contents change.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.graph.Node2;
import app.layout.Constraint;
import java.util.Collection;

abstract class TaskDecorator implements MutableTaskView {
    private TaskView inner;

    TaskDecorator(TaskView inner) {
        this.inner = inner;
    }

    // Accessing

    public Edge2 getTask() {
        return this.inner.getTask();
    }

    public double getDuration() {
        return this.inner.getDuration();
    }

    public double getSlack() {
        return this.inner.getSlack();
    }

    public Calendar getCalendar() {
        return this.inner.getCalendar();
    }

    public int getIndex() {
        return this.inner.getIndex();
    }

    public byte getKindCode() {
        return this.inner.getKindCode();
    }

    public Node2 getGroup() {
        return this.inner.getGroup();
    }

    public boolean isFixed() {
        return this.inner.isFixed();
    }

    public Constraint getVisibleStart() {
        return this.inner.getVisibleStart();
    }

    public Constraint getVisibleFinish() {
        return this.inner.getVisibleFinish();
    }

    public Object getAttribute() {
        return this.inner.getAttribute();
    }

    public Object getValue() {
        return this.inner.getValue();
    }

    public Object getLabel() {
        return this.inner.getLabel();
    }

    public Object getHolder() {
        return this.inner.getHolder();
    }

    public Object getNote() {
        return this.inner.getNote();
    }

    public boolean isEnabled() {
        return this.inner.isEnabled();
    }

    public Collection getPredecessors() {
        return this.inner.getPredecessors();
    }

    public Collection getSuccessors() {
        return this.inner.getSuccessors();
    }

    public boolean isVisible() {
        return this.inner.isVisible();
    }

    // Mutating

    public void setEnabled(boolean value) {
        // An inner view that is not a MutableTaskView is left untouched and the call has no
        // effect.
        if (this.inner instanceof MutableTaskView) {
            ((MutableTaskView) this.inner).setEnabled(value);
        }
    }

    public void setFlag(boolean value) {
        this.inner.setFlag(value);
    }

    // Copying

    public TaskView withLink(boolean kind, Constraint link) {
        // Unlike EmptyTaskView.withLink, this changes the decorator itself and returns it, so
        // every holder of this object sees the new link; with a non-mutable inner view the link is
        // not applied at all.
        if (this.inner instanceof MutableTaskView) {
            this.inner = ((MutableTaskView) this.inner).withLink(kind, link);
        }

        return this;
    }
}
