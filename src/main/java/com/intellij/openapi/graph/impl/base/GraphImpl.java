/*
 * Forwards graph calls to the wrapped library graph, converting nodes and edges between API
 * adapters and library objects through GraphBase.
 */
package com.intellij.openapi.graph.impl.base;

import app.graph.Graph2;
import app.graph.Node2;
import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.impl.GraphBase;

/**
 * Adapter over a library graph.
 */
public class GraphImpl extends GraphBase implements Graph
{
  private final Graph2 _delegee;

  public GraphImpl(final Graph2 delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }

  public Node createNode()
  {
    return (Node) GraphBase.wrap(_delegee.createNode(), Node.class);
  }

  public Edge createEdge(final Node _source, final Node _target)
  {
    // Unwraps both endpoint adapters to library nodes, creates the edge in the library graph, then
    // wraps the new edge as an API Edge.
    return (Edge) GraphBase.wrap(_delegee.createEdge((Node2) GraphBase.unwrap(_source, Node2.class), (Node2) GraphBase.unwrap(_target, Node2.class)), Edge.class);
  }

  public int nodeCount()
  {
    return _delegee.nodeCount();
  }

  public int edgeCount()
  {
    return _delegee.edgeCount();
  }
}
