/*
 * Wraps a core node halo and bases equality and hashing on that core object.
 */
package com.intellij.openapi.graph.impl.layout;

import app.layout.CoreNodeHalo;

import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.layout.NodeHalo;

public class NodeHaloImpl extends GraphBase implements NodeHalo
{
  private final CoreNodeHalo _delegee;

  public NodeHaloImpl(final CoreNodeHalo delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }

  /**
   * The argument is unwrapped before the core comparison, and hashCode uses the core hash so that
   * objects found equal keep equal hashes.
   */
  @Override
  public boolean equals(final Object _o)
  {
    return _delegee.equals(GraphBase.unwrap(_o, Object.class));
  }

  @Override
  public int hashCode()
  {
    return _delegee.hashCode();
  }
}
