/*
 * Holds a core layout tool for the public API; no methods are declared here, so its behaviour
 * comes from GraphBase over that object.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutTool;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutTool;

public class LayoutToolImpl extends GraphBase implements LayoutTool
{
  private final CoreLayoutTool _delegee;

  public LayoutToolImpl(final CoreLayoutTool delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


}
