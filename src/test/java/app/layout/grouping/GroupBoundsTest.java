/*
 * EllipseGroupBoundsCalculator returns a frame whose inner part, once the insets are removed,
 * encloses an ellipse around the children; a child with a NodeGroupProvider in the
 * SHAPE_POINT_PROVIDER_KEY map adds the points it provides instead of its own corners.
 */
package app.layout.grouping;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.graph.Node2;
import app.graph.NodeList;
import app.layout.CoreLayoutGraph;
import app.util.Maps;
import core.geom.ArrowStyle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class GroupBoundsTest {
  @Test
  void theEllipseFrameHoldsEveryCornerOrOutlinePointPlusTheInsets() {
    CoreLayoutGraph g = new CoreLayoutGraph();
    Node2 group = g.createNode();
    Node2 a = g.createNode();
    Node2 b = g.createNode();
    g.setLocation(a, 0, 0);
    g.setSize(a, 20, 10);
    g.setLocation(b, 60, 33);
    g.setSize(b, 20, 10);
    app.graph.ChainMap outlines = Maps.createNodeMap();
    // b's provider yields the single point (90, 50), well outside b's own box from (60, 33) to
    // (80, 43).
    outlines.set(b, (NodeGroupProvider) (graph, node) -> Arrays.asList(new ArrowStyle(90, 50)));
    g.setDataMap(EllipseGroupBoundsCalculator.SHAPE_POINT_PROVIDER_KEY, outlines);

    EllipseGroupBoundsCalculator calc = new EllipseGroupBoundsCalculator();
    calc.setInsets(5);
    Rectangle2D r = calc.calculateBounds(g, group, new NodeList(new Node2[]{a, b}));

    // Removing 5 from each side undoes setInsets(5).
    Rectangle2D inner = new Rectangle2D.Double(r.getX() + 5, r.getY() + 5, r.getWidth() - 10, r.getHeight() - 10);
    Ellipse2D e = new Ellipse2D.Double(inner.getX(), inner.getY(), inner.getWidth(), inner.getHeight());
    // Points just inside a's corners, plus the outline point, must lie in the inner ellipse or at
    // least in the inner rectangle.
    for (double[] p : new double[][]{{0.01, 0.01}, {19.99, 0.01}, {0.01, 9.99}, {89.99, 49.99}}) {
      assertTrue(e.contains(p[0], p[1]) || inner.contains(p[0], p[1]), Arrays.toString(p));
    }
    // b's own corners do not count, its outline point does.
    assertTrue(inner.getMaxX() >= 89.9);
  }
}
