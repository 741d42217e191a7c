/*
 * Adapts a core layout stage to the public LayoutStage API. Graph arguments are unwrapped to
 * CoreLayoutGraph before canLayout and doLayout, and the layouter is set and read through unwrap
 * and wrap, so the stage stores the core form of its layouter.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutGraph;
import app.layout.CoreLayoutStage;
import app.layout.CoreLayouter;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.LayoutStage;
import com.intellij.openapi.graph.layout.Layouter;

public class LayoutStageImpl extends GraphBase implements LayoutStage
{
  private final CoreLayoutStage _delegee;

  public LayoutStageImpl(final CoreLayoutStage delegee)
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

  /**
   * The layouter is held by the core stage as a CoreLayouter; getCoreLayouter calls wrap on it
   * again on each read.
   */
  public void setCoreLayouter(final Layouter _layouter)
  {
    _delegee.setCoreLayouter((CoreLayouter) GraphBase.unwrap(_layouter, CoreLayouter.class));
  }

  public Layouter getCoreLayouter()
  {
    return (Layouter) GraphBase.wrap(_delegee.getCoreLayouter(), Layouter.class);
  }
}
