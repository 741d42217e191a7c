/*
 * Adapts a core layout multiplexer as a layout stage: canLayout and doLayout unwrap the API graph
 * to CoreLayoutGraph and forward it, while the stage behaviour inherited from
 * AbstractLayoutStageImpl is built on the same core object passed to its constructor.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutGraph;
import app.layout.CoreLayoutMultiplexer;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.LayoutMultiplexer;

public class LayoutMultiplexerImpl extends AbstractLayoutStageImpl implements LayoutMultiplexer
{
  private final CoreLayoutMultiplexer _delegee;

  public LayoutMultiplexerImpl(final CoreLayoutMultiplexer delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


  public boolean canLayout(final LayoutGraph _layoutGraph)
  {
    return _delegee.canLayout((CoreLayoutGraph) GraphBase.unwrap(_layoutGraph, CoreLayoutGraph.class));
  }

  public void doLayout(final LayoutGraph _layoutGraph)
  {
    _delegee.doLayout((CoreLayoutGraph) GraphBase.unwrap(_layoutGraph, CoreLayoutGraph.class));
  }
}
