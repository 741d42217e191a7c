/*
 * Wraps a library edge so that GraphBase.wrap can hand it out as an API Edge.
 */
package com.intellij.openapi.graph.impl.base;

import app.graph.Edge2;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.impl.GraphBase;

/**
 * Adapter over a library edge.
 */
public class EdgeImpl extends GraphBase implements Edge
{
  public EdgeImpl(final Edge2 delegee)
  {
    super(delegee);
  }
}
