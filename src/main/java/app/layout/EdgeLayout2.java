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

  public ArrowStyle getPoint(int i) {
    return (ArrowStyle) points.get(i);
  }
}
