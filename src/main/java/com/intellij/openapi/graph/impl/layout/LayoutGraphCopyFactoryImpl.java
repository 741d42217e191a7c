/*
 * Adapts a core layout graph copy factory to the public copy factory API. Each graph, node, edge
 * and map argument is unwrapped to its core type before the core call, and any created graph, node
 * or edge is wrapped back into an API type. The nested class serves the hierarchic copy factory
 * variant by building on the graph data copy factory adapter.
 */
package com.intellij.openapi.graph.impl.layout;

import app.graph.Edge2;
import app.graph.Node2;
import app.graph.Graph2;
import app.layout.CoreHierarchicGraphCopyFactory;
import app.layout.CoreLayoutGraphCopyFactory;

import com.intellij.openapi.graph.base.Edge;
import com.intellij.openapi.graph.base.Graph;
import com.intellij.openapi.graph.base.Node;
import com.intellij.openapi.graph.impl.GraphBase;
import com.intellij.openapi.graph.impl.util.GraphCopierImpl;
import com.intellij.openapi.graph.layout.LayoutGraphCopyFactory;

import java.util.Map;

public class LayoutGraphCopyFactoryImpl extends GraphBase implements LayoutGraphCopyFactory
{
  private final CoreLayoutGraphCopyFactory _delegee;

  public LayoutGraphCopyFactoryImpl(final CoreLayoutGraphCopyFactory delegee)
  {
    super(delegee);
    this._delegee = delegee;
  }


  public Node copyNode(final Graph _graph, final Node _node)
  {
    return (Node) GraphBase.wrap(_delegee.copyNode((Graph2) GraphBase.unwrap(_graph, Graph2.class), (Node2) GraphBase.unwrap(_node, Node2.class)), Node.class);
  }

  /**
   * The two nodes are unwrapped separately and passed to the core copyEdge in the order given,
   * together with the graph and the original edge.
   */
  public Edge copyEdge(final Graph _graph, final Node _node, final Node _node1, final Edge _edge)
  {
    return (Edge) GraphBase.wrap(_delegee.copyEdge((Graph2) GraphBase.unwrap(_graph, Graph2.class), (Node2) GraphBase.unwrap(_node, Node2.class), (Node2) GraphBase.unwrap(_node1, Node2.class), (Edge2) GraphBase.unwrap(_edge, Edge2.class)), Edge.class);
  }

  public Graph createGraph()
  {
    return (Graph) GraphBase.wrap(_delegee.createGraph(), Graph.class);
  }

  public void preCopyGraphData(final Graph _graph, final Graph _graph1)
  {
    _delegee.preCopyGraphData((Graph2) GraphBase.unwrap(_graph, Graph2.class), (Graph2) GraphBase.unwrap(_graph1, Graph2.class));
  }

  /**
   * The maps also pass through unwrap with Map.class as target, so they follow the same conversion
   * rule as the graph arguments.
   */
  public void postCopyGraphData(final Graph _graph, final Graph _graph1, final Map _map, final Map _map1)
  {
    _delegee.postCopyGraphData((Graph2) GraphBase.unwrap(_graph, Graph2.class), (Graph2) GraphBase.unwrap(_graph1, Graph2.class), (Map) GraphBase.unwrap(_map, Map.class), (Map) GraphBase.unwrap(_map1, Map.class));
  }


  /**
   * Gets its GraphBase behaviour through GraphCopierImpl.GraphDataCopyFactoryImpl, whose
   * constructor receives the hierarchic core factory.
   */
  public static class HierarchicGraphCopyFactoryImpl extends GraphCopierImpl.GraphDataCopyFactoryImpl implements LayoutGraphCopyFactory.HierarchicGraphCopyFactory
  {
    private final CoreHierarchicGraphCopyFactory _delegee;

    public HierarchicGraphCopyFactoryImpl(final CoreHierarchicGraphCopyFactory delegee)
    {
      super(delegee);
      this._delegee = delegee;
    }
  }
}
