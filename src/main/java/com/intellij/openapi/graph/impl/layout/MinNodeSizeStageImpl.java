/*
 * Adapts a core MinNodeSizeStage as a layout stage, forwarding canLayout and doLayout with the
 * graph unwrapped to CoreLayoutGraph; the stage behaviour inherited from AbstractLayoutStageImpl
 * is built on the same core object.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutGraph;
import app.layout.CoreMinNodeSizeStage;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.MinNodeSizeStage;

public class MinNodeSizeStageImpl extends AbstractLayoutStageImpl implements MinNodeSizeStage
{
  private final CoreMinNodeSizeStage _delegee;

  public MinNodeSizeStageImpl(final CoreMinNodeSizeStage delegee)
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
