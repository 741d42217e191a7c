/*
 * Runs a RectangleSweep over a graph inside a 100 by 100 area and collects each rectangle that the
 * overridden emit receives, as x, y, width and height.
 */
package routing.sweep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class RectangleSweepTest {
  private static List sweep(CoreLayoutGraph g, boolean horizontal) {
    List out = new ArrayList();
    RectangleSweep sweep = new RectangleSweep(new SweepBuilder(0, 0, 0, false, false, false)) {
      protected void emit(double x, double y, double width, double height) {
        out.add(Arrays.asList(x, y, width, height));
      }
    };
    RectangleSweep.runSweep(sweep, g, horizontal, new Rectangle2D.Double(0, 0, 100, 100),
        g.nodes(), g.edges());
    return out;
  }

  @Test
  void emitsTheFreeRectanglesAroundAPaddedNode() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 n = g.createNode();
    g.setLocation(n, 40, 40);
    g.setSize(n, 20, 20);

    // The node spans 40 to 60, and the free pieces are cut at 35 and 65, 5 beyond each side. The
    // side pieces run 1 past the area's left and right edges; for example, the left piece goes
    // from x −1 to 35, width 36.
    assertEquals(Arrays.asList(
        Arrays.asList(-1.0, 35.0, 36.0, 30.0),
        Arrays.asList(-1.0, 0.0, 102.0, 35.0),
        Arrays.asList(65.0, 35.0, 36.0, 30.0),
        Arrays.asList(-1.0, 65.0, 102.0, 35.0)), sweep(g, true));
    // The vertical sweep gives the same piece with x and y swapped.
    assertEquals(Arrays.asList(35.0, -1.0, 30.0, 36.0), sweep(g, false).get(0));
    // A graph with no nodes emits nothing.
    assertEquals(0, sweep(new CoreLayoutGraph(), true).size());
  }
}
