/*
 * Holds one task edge together with its calendar, start and finish constraints, predecessor and
 * successor collections, note, holder, duration, slack and index. The constructor sets all of
 * these once; afterwards only the enabled state and the visibility flag change. The getters hand
 * back the stored values, while the kind code is always 0 and group, attribute, value and label
 * are always null. withLink derives a new copy that differs in one link and carries both switches
 * over. isFixed reads the finish constraint first and falls back to the visibility flag.
 */
package app.layout.order.support;

import app.graph.Edge2;
import app.graph.Node2;
import app.layout.Constraint;
import java.util.Collection;

/**
 * A task view holding its own values. The flag given by setFlag is what isVisible reads.
 */
class TaskCopy implements MutableTaskView {
    private final Edge2 task;
    private final Calendar calendar;
    private final Constraint finish;
    private final Collection predecessors;
    private final Constraint start;
    private final Collection successors;
    private final Object note;
    private final Object holder;
    private final double duration;
    private final double slack;
    private final int index;
    /**
     * Both switches start false, so a new copy is neither enabled nor visible, and isFixed is
     * false unless its finish binds the finish.
     */
    private boolean enabled;
    private boolean flag;

    TaskCopy(Edge2 task, Calendar calendar, Constraint finish, Collection predecessors,
             Constraint start, Collection successors, Object note, Object holder,
             double duration, double slack, int index) {
        this.task = task;
        this.calendar = calendar;
        this.finish = finish;
        this.predecessors = predecessors;
        this.start = start;
        this.successors = successors;
        this.note = note;
        this.holder = holder;
        this.duration = duration;
        this.slack = slack;
        this.index = index;
    }

    public Edge2 getTask() {
        return task;
    }

    public double getDuration() {
        return duration;
    }

    public double getSlack() {
        return slack;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public int getIndex() {
        return index;
    }

    public byte getKindCode() {
        return (byte) 0;
    }

    public Node2 getGroup() {
        return null;
    }

    /**
     * As for DefaultTaskView: a finish binding the finish makes the task fixed, one binding only
     * the start does not; otherwise visibility decides.
     */
    public boolean isFixed() {
        // bindsFinish is tested before bindsStart, so a finish binding both counts as fixed. A
        // null finish, or one binding neither, leaves the answer to setFlag.
        if (finish != null) {
            if (finish.bindsFinish()) {
                return true;
            }
            if (finish.bindsStart()) {
                return false;
            }
        }
        return isVisible();
    }

    public Constraint getVisibleStart() {
        return start;
    }

    public Constraint getVisibleFinish() {
        return finish;
    }

    public Object getAttribute() {
        return null;
    }

    public Object getValue() {
        return null;
    }

    public Object getLabel() {
        return null;
    }

    public Object getHolder() {
        return holder;
    }

    public Object getNote() {
        return note;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Collection getPredecessors() {
        return predecessors;
    }

    public Collection getSuccessors() {
        return successors;
    }

    public boolean isVisible() {
        return flag;
    }

    public void setFlag(boolean value) {
        this.flag = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public TaskView withLink(boolean kind, Constraint link) {
        // With kind true, link becomes the start and the finish is kept; with kind false, link
        // becomes the finish and the start is kept. The collections are passed by reference, so
        // copies share them.
        TaskCopy copy = new TaskCopy(task, calendar, kind ? finish : link, predecessors,
                                     kind ? link : start, successors, note, holder,
                                     duration, slack, index);
        // Carrying the switches over keeps isVisible, and with it isFixed's fallback, the same on
        // the copy.
        copy.setEnabled(enabled);
        copy.setFlag(flag);
        return copy;
    }
}
