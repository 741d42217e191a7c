/*
 * Shared base for the adapters of library layout stages; each subclass passes its library stage to
 * this constructor.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutStage;
import app.layout.CoreLayouter;
import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LayoutStage;
import com.intellij.openapi.graph.layout.Layouter;

/**
 * Base of the adapters over library layout stages: the core layouter accessors forward to the
 * delegate.
 */
public abstract class AbstractLayoutStageImpl extends GraphBase implements LayoutStage
{
  private final CoreLayoutStage _delegee;

  protected AbstractLayoutStageImpl(final CoreLayoutStage delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }

  public void setCoreLayouter(final Layouter _layouter)
  {
    // Unwraps the API layouter to the library layouter behind it before handing it to the stage.
    _delegee.setCoreLayouter((CoreLayouter) GraphBase.unwrap(_layouter, CoreLayouter.class));
  }

  public Layouter getCoreLayouter()
  {
    // Wraps the stage's library layouter as an API Layouter, reusing an adapter GraphBase already
    // has for it.
    return (Layouter) GraphBase.wrap(_delegee.getCoreLayouter(), Layouter.class);
  }
}
