package app.util;

import java.awt.geom.Point2D;

/**
 * Point helpers.
 */
public final class Points {
  private Points() {
  }

  /**
   * The point a model object stands for: a Point itself, an AWT point, or the centre of a node
   * object that can tell its centre.
   */
  public static Point pointOf(Object model) {
    if (model instanceof Point) {
      return (Point) model;
    }
    if (model instanceof Point2D) {
      return new Point(((Point2D) model).getX(), ((Point2D) model).getY());
    }
    if (model instanceof app.nodes.GraphObject) {
      app.nodes.GraphObject o = (app.nodes.GraphObject) model;
      return new Point(o.getCenterX(), o.getCenterY());
    }
    throw new IllegalArgumentException("no point: " + model);
  }
}
