/*
 * Wraps a core layout orientation for the public API; no methods are declared here, so its
 * behaviour is what GraphBase provides over that object.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutOrientation;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutOrientation;

public class LayoutOrientationImpl extends GraphBase implements LayoutOrientation
{
  private final CoreLayoutOrientation _delegee;

  public LayoutOrientationImpl(final CoreLayoutOrientation delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


}
