/*
 * Shows a library point as an API YPoint, reading x and y from the wrapped object on each call
 * instead of keeping copies.
 */
package com.intellij.openapi.graph.impl.geom;

import app.geom.CoreYPoint;
import com.intellij.openapi.graph.geom.YPoint;
import com.intellij.openapi.graph.impl.GraphBase;

/**
 * Adapter over a library point.
 */
public class YPointImpl extends GraphBase implements YPoint
{
  private final CoreYPoint _delegee;

  public YPointImpl(final CoreYPoint delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }

  public double getX()
  {
    return _delegee.getX();
  }

  public double getY()
  {
    return _delegee.getY();
  }
}
