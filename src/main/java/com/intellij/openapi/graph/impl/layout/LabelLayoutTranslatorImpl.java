/*
 * Exposes a core label layout translator through the public layout API by forwarding every call to
 * the core object given at construction. Layouter and graph arguments are converted to core types
 * with GraphBase.unwrap, a returned core layouter is converted back with GraphBase.wrap, and
 * boolean options pass unchanged. Apart from the delegate reference no state is kept here, so each
 * getter reports what the core object currently holds.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreLayoutGraph;
import app.layout.CoreLabelLayoutTranslator;
import app.layout.CoreLayouter;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.LabelLayoutTranslator;
import com.intellij.openapi.graph.layout.LayoutGraph;
import com.intellij.openapi.graph.layout.Layouter;

public class LabelLayoutTranslatorImpl extends GraphBase implements LabelLayoutTranslator
{
  /**
   * Same object handed to the GraphBase constructor, kept with its core type so the forwarding
   * methods can call core members without casting.
   */
  private final CoreLabelLayoutTranslator _delegee;

  public LabelLayoutTranslatorImpl(final CoreLabelLayoutTranslator delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


  /**
   * Stores the CoreLayouter form of the argument on the core translator; getCoreLayouter wraps it
   * again, so a set then a get passes the value through unwrap and then wrap.
   */
  public void setCoreLayouter(final Layouter _layouter)
  {
    _delegee.setCoreLayouter((CoreLayouter) GraphBase.unwrap(_layouter, CoreLayouter.class));
  }

  public Layouter getCoreLayouter()
  {
    return (Layouter) GraphBase.wrap(_delegee.getCoreLayouter(), Layouter.class);
  }

  /**
   * Runs the core translator on the core graph obtained by unwrapping the argument, so any changes
   * land in that core object.
   */
  public void doLayout(final LayoutGraph _layoutGraph)
  {
    _delegee.doLayout((CoreLayoutGraph) GraphBase.unwrap(_layoutGraph, CoreLayoutGraph.class));
  }

  /**
   * Each option pair reads or writes the flag on the core translator itself, so a value set here
   * is the one the core sees on its next doLayout.
   */
  public boolean isAutoFlippingEnabled()
  {
    return _delegee.isAutoFlippingEnabled();
  }

  public void setAutoFlippingEnabled(final boolean _b)
  {
    _delegee.setAutoFlippingEnabled(_b);
  }

  public boolean isResettingNodeLabelOrientation()
  {
    return _delegee.isResettingNodeLabelOrientation();
  }

  public void setResettingNodeLabelOrientation(final boolean _b)
  {
    _delegee.setResettingNodeLabelOrientation(_b);
  }

  public boolean isResettingEdgeLabelOrientation()
  {
    return _delegee.isResettingEdgeLabelOrientation();
  }

  public void setResettingEdgeLabelOrientation(final boolean _b)
  {
    _delegee.setResettingEdgeLabelOrientation(_b);
  }

  /**
   * Uses the same unwrap as doLayout, so both judge the same core graph.
   */
  public boolean canLayout(final LayoutGraph _layoutGraph)
  {
    return _delegee.canLayout((CoreLayoutGraph) GraphBase.unwrap(_layoutGraph, CoreLayoutGraph.class));
  }

  public boolean isWriteBackEdgeLabelsEnabled()
  {
    return _delegee.isWriteBackEdgeLabelsEnabled();
  }

  public void setWriteBackEdgeLabelsEnabled(final boolean _b)
  {
    _delegee.setWriteBackEdgeLabelsEnabled(_b);
  }

  public boolean isWriteBackRelativeEdgeLabelLocationEnabled()
  {
    return _delegee.isWriteBackRelativeEdgeLabelLocationEnabled();
  }

  public void setWriteBackRelativeEdgeLabelLocationEnabled(final boolean _b)
  {
    _delegee.setWriteBackRelativeEdgeLabelLocationEnabled(_b);
  }

  public boolean isWriteBackNodeLabelsEnabled()
  {
    return _delegee.isWriteBackNodeLabelsEnabled();
  }

  public void setWriteBackNodeLabelsEnabled(final boolean _b)
  {
    _delegee.setWriteBackNodeLabelsEnabled(_b);
  }

  public boolean isWriteBackRelativeNodeLabelLocationEnabled()
  {
    return _delegee.isWriteBackRelativeNodeLabelLocationEnabled();
  }

  public void setWriteBackRelativeNodeLabelLocationEnabled(final boolean _b)
  {
    _delegee.setWriteBackRelativeNodeLabelLocationEnabled(_b);
  }

  public boolean isTranslateNodeLabelsEnabled()
  {
    return _delegee.isTranslateNodeLabelsEnabled();
  }

  public void setTranslateNodeLabelsEnabled(final boolean _b)
  {
    _delegee.setTranslateNodeLabelsEnabled(_b);
  }

  public boolean isTranslateEdgeLabelsEnabled()
  {
    return _delegee.isTranslateEdgeLabelsEnabled();
  }

  public void setTranslateEdgeLabelsEnabled(final boolean _b)
  {
    _delegee.setTranslateEdgeLabelsEnabled(_b);
  }
}
