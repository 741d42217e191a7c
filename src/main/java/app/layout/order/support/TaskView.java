/*
 * Gives the lane layout one interface for reading a task edge's timing, placement, constraints and
 * neighbouring tasks, so layout code depends on these methods rather than on the edge itself;
 * setFlag is the only method here that takes an argument.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.graph.Node2;
import app.layout.Constraint;
import java.util.Collection;

/**
 * What the lane layout reads of a task (an edge of the layout graph).
 */
interface TaskView {
    Edge2 getTask();

    double getDuration();

    double getSlack();

    Calendar getCalendar();

    int getIndex();

    byte getKindCode();

    Node2 getGroup();

    boolean isFixed();

    Constraint getVisibleStart();

    Constraint getVisibleFinish();

    Object getAttribute();

    Object getValue();

    Object getLabel();

    Object getHolder();

    Object getNote();

    boolean isEnabled();

    /**
     * Raw collections: this interface does not fix the element type.
     */
    Collection getPredecessors();

    Collection getSuccessors();

    boolean isVisible();

    void setFlag(boolean value);
}
