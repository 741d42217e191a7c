/*
 * Checks how task views wrap one TaskCopy: DefaultTaskView passes most values through,
 * ConditionalView swaps roles once enabled, withLink produces views carrying a new constraint, and
 * a TaskDecorator keeps its own flag.
 */
package app.layout.order.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Edge2;
import app.graph.Graph2;
import app.layout.Constraint;
import java.util.Arrays;
import java.util.Collection;
import org.junit.jupiter.api.Test;

class TaskViewsTest {
  @Test
  void viewsPassSwapAndCopyTheBaseTask() {
    Graph2 g = new Graph2();
    Edge2 task = g.createEdge(g.createNode(), g.createNode());
    Edge2 other = g.createEdge(g.createNode(), g.createNode());
    Collection preds = Arrays.asList("p");
    Collection succs = Arrays.asList("s");
    Constraint finish = new Constraint(Constraint.FINISH, false);
    Constraint start = new Constraint(Constraint.START, false);
    // base has finish and start constraints, predecessors ["p"], successors ["s"] and duration 5,
    // and its flag is set false.
    TaskCopy base = new TaskCopy(task, new Calendar(new double[0][]), finish, preds, start, succs,
        "note", "holder", 5, 1, 3);
    base.setFlag(false);

    DefaultTaskView plain = new DefaultTaskView(task, base);
    // The default view reports fixed and the base's predecessors but no successors, and it refuses
    // setEnabled.
    assertTrue(plain.isFixed());
    assertSame(preds, plain.getPredecessors());
    assertNull(plain.getSuccessors());
    assertEquals(5, plain.getDuration());
    assertThrows(UnsupportedOperationException.class, () -> plain.setEnabled(true));

    ConditionalView swapped = new ConditionalView(other, base);
    // A ConditionalView starts disabled and passes the predecessors through; once enabled it
    // reports none, hands the predecessors out as successors, shows finish as its visible start,
    // and reports its own edge rather than the base's.
    assertFalse(swapped.isEnabled());
    assertSame(preds, swapped.getPredecessors());
    swapped.setEnabled(true);
    assertNull(swapped.getPredecessors());
    assertSame(preds, swapped.getSuccessors());
    assertSame(finish, swapped.getVisibleStart());
    assertEquals("note", swapped.getHolder());
    assertSame(other, swapped.getTask());

    Constraint link = new Constraint(Constraint.START, true);
    // withLink(true, link) returns a view whose visible start is link, already enabled, with the
    // same swapped successors.
    TaskView copy = swapped.withLink(true, link);
    assertSame(link, copy.getVisibleStart());
    assertTrue(copy.isEnabled());
    assertSame(preds, copy.getSuccessors());

    TaskDecorator decorator = new TaskDecorator(base) { };
    // The decorator's withLink(false, link) returns the decorator itself, with link as its visible
    // finish.
    assertSame(decorator, decorator.withLink(false, link));
    assertSame(link, decorator.getVisibleFinish());
    assertFalse(decorator.isFixed());
    // setFlag on the decorator makes it visible while base stays invisible, so the flag lives in
    // the decorator.
    decorator.setFlag(true);
    assertTrue(decorator.isVisible());
    assertFalse(base.isVisible());
  }
}
