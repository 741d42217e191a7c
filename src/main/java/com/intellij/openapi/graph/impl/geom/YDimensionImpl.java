/*
 * Shows a library dimension as an API YDimension, reading width and height from the wrapped object
 * on each call rather than storing them.
 */
package com.intellij.openapi.graph.impl.geom;

import com.intellij.openapi.graph.geom.YDimension;
import com.intellij.openapi.graph.impl.GraphBase;
import core.geom.CoreYDimension;

/**
 * Adapter over a library width and height.
 */
public class YDimensionImpl extends GraphBase implements YDimension
{
  private final CoreYDimension _delegee;

  public YDimensionImpl(final CoreYDimension delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }

  public double getWidth()
  {
    return _delegee.getWidth();
  }

  public double getHeight()
  {
    return _delegee.getHeight();
  }
}
