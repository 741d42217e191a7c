/*
 * Adapts a core layouter to the public Layouter API: canLayout and doLayout each unwrap the API
 * graph to its CoreLayoutGraph form and forward it, so the core layouter works on the core graph
 * itself.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutGraph;
import app.layout.CoreLayouter;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.Layouter;

public class LayouterImpl extends GraphBase implements Layouter
{
  private final CoreLayouter _delegee;

  public LayouterImpl(final CoreLayouter delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }

  @Override
  public boolean canLayout(final LayoutGraph _layoutGraph)
  {
    return _delegee.canLayout((CoreLayoutGraph) GraphBase.unwrap(_layoutGraph, CoreLayoutGraph.class));
  }

  @Override
  public void doLayout(final LayoutGraph _layoutGraph)
  {
    _delegee.doLayout((CoreLayoutGraph) GraphBase.unwrap(_layoutGraph, CoreLayoutGraph.class));
  }
}
