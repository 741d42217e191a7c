/*
 * Wraps a library node so that GraphBase.wrap can hand it out as an API Node.
 */
package com.intellij.openapi.graph.impl.base;

import app.graph.Node2;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.impl.GraphBase;

/**
 * Adapter over a library node.
 */
public class NodeImpl extends GraphBase implements Node
{
  public NodeImpl(final Node2 delegee)
  {
    super(delegee);
  }
}
