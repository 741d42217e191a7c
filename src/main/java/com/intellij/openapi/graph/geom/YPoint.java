/*
 * Gives read-only access to a point's two coordinates.
 */
package com.intellij.openapi.graph.geom;

/**
 * A point.
 */
public interface YPoint {
  double getX();

  double getY();
}
