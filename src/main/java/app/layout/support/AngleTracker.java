package app.layout.support;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;

/**
 * Places the nodes of a graph on a circle around the origin, spread evenly over an angle (in
 * degrees) in graph order. The radius keeps neighbouring nodes from touching.
 */
public class AngleTracker {
  private int angle = 360;

  public int getAngle() {
    return angle;
  }

  public void setAngle(int angle) {
    this.angle = angle;
  }

  public void apply(CoreLayoutGraph graph) {
    Node2[] nodes = graph.getNodeArray();
    int n = nodes.length;
    if (n == 0) {
      return;
    }
    if (n == 1) {
      graph.setCenter(nodes[0], 0, 0);
      return;
    }
    double largest = 0;
    for (int i = 0; i < n; i++) {
      largest = Math.max(largest, Math.hypot(graph.getWidth(nodes[i]), graph.getHeight(nodes[i])));
    }
    // Steps between neighbours: a full circle closes on itself, a part of one does not.
    int steps = angle >= 360 ? n : n - 1;
    double step = Math.toRadians(angle) / steps;
    double radius = largest / (2 * Math.sin(step / 2));
    for (int i = 0; i < n; i++) {
      double a = i * step;
      graph.setCenter(nodes[i], radius * Math.cos(a), radius * Math.sin(a));
    }
  }
}
