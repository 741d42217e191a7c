package app.nodes;

import app.graph.Edge2;

/**
 * Reads the route of the edge it currently points at in a canvas; the two flags say whether the
 * source and the target end point take part.
 */
public class EdgeAccessor {
  private final Canvas canvas;
  private final boolean sourceEnd;
  private final boolean targetEnd;
  Edge2 edge;

  EdgeAccessor(Canvas canvas, boolean sourceEnd, boolean targetEnd) {
    this.canvas = canvas;
    this.sourceEnd = sourceEnd;
    this.targetEnd = targetEnd;
  }

  public Edge2 getEdge() {
    return edge;
  }

  /**
   * The route points of the edge: the source centre if asked for, the bends, the target centre
   * if asked for.
   */
  public java.util.List getPoints() {
    java.util.List points = new java.util.ArrayList();
    if (sourceEnd) {
      GraphObject s = canvas.getNodeObject(edge.getSource());
      points.add(new java.awt.geom.Point2D.Double(s.getCenterX(), s.getCenterY()));
    }
    points.addAll(canvas.getEdgeObject(edge).getBends());
    if (targetEnd) {
      GraphObject t = canvas.getNodeObject(edge.getTarget());
      points.add(new java.awt.geom.Point2D.Double(t.getCenterX(), t.getCenterY()));
    }
    return points;
  }
}
