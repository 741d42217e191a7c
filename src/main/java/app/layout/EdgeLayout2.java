package app.layout;

import app.graph.CoreYList;
import core.geom.ArrowStyle;

/**
 * The route of an edge: its points ({@link ArrowStyle} values) from source to target.
 */
public class EdgeLayout2 {
  CoreYList points = new CoreYList();

  public CoreYList getPoints() {
    return points;
  }

  public int pointCount() {
    return points.size();
  }

  public app.geom.RouteEdge getPoint(int i) {
    ArrowStyle p = (ArrowStyle) points.get(i);
    return p instanceof app.geom.RouteEdge ? (app.geom.RouteEdge) p : new app.geom.RouteEdge(p.x, p.y);
  }

  // where the edge leaves its source and meets its target, relative to the node centres
  ArrowStyle sourcePoint = new ArrowStyle(0, 0);
  ArrowStyle targetPoint = new ArrowStyle(0, 0);

  public ArrowStyle getSourcePoint() {
    return sourcePoint;
  }

  public ArrowStyle getTargetPoint() {
    return targetPoint;
  }

  public void setSourcePoint(ArrowStyle p) {
    sourcePoint = p;
  }

  public void setTargetPoint(ArrowStyle p) {
    targetPoint = p;
  }
}
