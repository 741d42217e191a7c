/*
 * ConstrainedComparator sorts edges whose constraint is fixed ahead of all others, ordering those
 * with its third comparator and the rest with its second.
 */
package app.layout.order;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import app.layout.Constraint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.Test;

class ConstrainedComparatorTest {
  @Test
  void fixedEdgesComeFirstInTieBreakerOrderTheRestInFallbackOrder() {
    Graph2 g = new Graph2();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    Edge2[] e = new Edge2[4];
    for (int i = 0; i < 4; i++) {
      e[i] = g.createEdge(a, b);
    }
    LayoutContext context = new LayoutContext();
    // e1 and e3 get START constraints with the flag true, e2 gets one with false, and e0 gets
    // none.
    context.setConstraint(e[1], new Constraint(Constraint.START, true));
    context.setConstraint(e[3], new Constraint(Constraint.START, true));
    context.setConstraint(e[2], new Constraint(Constraint.START, false));
    Comparator byIndex = (x, y) -> Integer.compare(((Edge2) x).index(), ((Edge2) y).index());
    Comparator reversed = (x, y) -> Integer.compare(((Edge2) y).index(), ((Edge2) x).index());

    List edges = new ArrayList(Arrays.asList(e));
    edges.sort(new ConstrainedComparator(context, byIndex, reversed));
    // e3 before e1 follows the reversed tie-breaker; e0 before e2 follows index order, so e2's
    // unfixed constraint does not move it forward.
    assertEquals(Arrays.asList(e[3], e[1], e[0], e[2]), edges);
  }
}
