package com.intellij.openapi.graph.impl.util;

import app.layout.CoreLayoutGraphCopyFactory;
import com.intellij.openapi.graph.impl.layout.LayoutGraphCopyFactoryImpl;

/**
 * Adapters of the graph copier's parts.
 */
public class GraphCopierImpl
{
  private GraphCopierImpl()
  {
  }

  /**
   * Adapter over a library copy factory that also copies graph data.
   */
  public static class GraphDataCopyFactoryImpl extends LayoutGraphCopyFactoryImpl
  {
    public GraphDataCopyFactoryImpl(final CoreLayoutGraphCopyFactory delegee)
    {
      super(delegee);
    }
  }
}
