package app.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A directed graph: nodes and edges kept in order with dense indices, node and edge maps it hands
 * out, and data maps registered under keys.
 */
public class Graph2 {
  /**
   * A global on/off switch read by the library's loops; it starts off.
   */
  public static boolean flag;

  private final ArrayList nodes = new ArrayList();
  private final ArrayList edges = new ArrayList();
  private final Set maps = new HashSet();
  private final Map dataMaps = new HashMap();

  public Graph2() {
  }

  public Node2 createNode() {
    Node2 n = new Node2(this);
    n.index = nodes.size();
    nodes.add(n);
    return n;
  }

  public Node2 newNode() {
    return createNode();
  }

  public Edge2 createEdge(Node2 source, Node2 target) {
    if (source.graph != this || target.graph != this) {
      throw new IllegalArgumentException("end node not in this graph");
    }
    Edge2 e = new Edge2(this, source, target);
    insertEdge(e);
    return e;
  }

  public Edge2 newEdge(Node2 source, Node2 target) {
    return createEdge(source, target);
  }

  public Edge2 connect(Node2 source, Node2 target) {
    return createEdge(source, target);
  }

  public Edge2 addEdge(Node2 source, Node2 target) {
    return createEdge(source, target);
  }

  private void insertEdge(Edge2 e) {
    e.graph = this;
    e.index = edges.size();
    edges.add(e);
    e.source.outs.add(e);
    e.target.ins.add(e);
  }

  /**
   * Takes the edge out of the graph for good; it keeps its end nodes and can still be put back by
   * {@link #reInsertEdge}. An edge hidden at the time stays out: unhideNode no longer restores it.
   */
  public void removeEdge(Edge2 e) {
    if (e.graph == null) {
      e.source.hiddenWith.remove(e);
      e.target.hiddenWith.remove(e);
      return;
    }
    detach(e);
  }

  private void detach(Edge2 e) {
    if (e.graph != this) {
      throw new IllegalArgumentException("edge not in this graph");
    }
    e.source.outs.remove(e);
    e.target.ins.remove(e);
    edges.remove(e.index);
    reindex(edges, e.index);
    e.graph = null;
  }

  public void reInsertEdge(Edge2 e) {
    if (e.graph != null) {
      throw new IllegalArgumentException("edge is in a graph");
    }
    if (e.source.graph != this || e.target.graph != this) {
      throw new IllegalArgumentException("end node not in this graph");
    }
    insertEdge(e);
  }

  public void hideEdge(Edge2 e) {
    detach(e);
  }

  /**
   * Hides the node together with its edges; {@link #unhideNode} brings back both.
   */
  public void hideNode(Node2 n) {
    if (n.graph != this) {
      throw new IllegalArgumentException("node not in this graph");
    }
    while (!n.outs.isEmpty() || !n.ins.isEmpty()) {
      Edge2 e = (Edge2) (n.outs.isEmpty() ? n.ins.get(0) : n.outs.get(0));
      detach(e);
      n.hiddenWith.add(e);
    }
    removeNode(n);
  }

  /**
   * Shows a node hidden by {@link #hideNode} again with the edges hidden along with it whose other
   * end is shown; a node already shown is left as it is.
   */
  public void unhideNode(Node2 n) {
    if (n.graph == this) {
      return;
    }
    reInsertNode(n);
    for (int i = 0; i < n.hiddenWith.size(); i++) {
      Edge2 e = (Edge2) n.hiddenWith.get(i);
      Node2 other = e.source == n ? e.target : e.source;
      if (e.graph == null && other.graph == this) {
        insertEdge(e);
        if (other != n) {
          other.hiddenWith.remove(e);
        }
      } else if (e.graph == null) {
        other.hiddenWith.add(e);
      }
    }
    n.hiddenWith.clear();
  }

  public void unhideEdge(Edge2 e) {
    reInsertEdge(e);
  }

  public void restoreEdge(Edge2 e) {
    reInsertEdge(e);
  }

  /**
   * Gives the edge new end nodes; it stays in the graph.
   */
  public void reconnectEdge(Edge2 e, Node2 source, Node2 target) {
    boolean in = e.graph == this;
    if (in) {
      removeEdge(e);
    }
    e.source = source;
    e.target = target;
    if (in) {
      insertEdge(e);
    }
  }

  /**
   * Takes the node and its edges out of the graph. The node can be put back by
   * {@link #reInsertNode}; its edges are not put back with it.
   */
  public void removeNode(Node2 n) {
    if (n.graph != this) {
      throw new IllegalArgumentException("node not in this graph");
    }
    while (!n.outs.isEmpty()) {
      detach((Edge2) n.outs.get(0));
    }
    while (!n.ins.isEmpty()) {
      detach((Edge2) n.ins.get(0));
    }
    nodes.remove(n.index);
    reindex(nodes, n.index);
    n.graph = null;
  }

  public void reInsertNode(Node2 n) {
    if (n.graph != null) {
      throw new IllegalArgumentException("node is in a graph");
    }
    n.graph = this;
    n.index = nodes.size();
    nodes.add(n);
  }

  private static void reindex(ArrayList list, int from) {
    for (int i = from; i < list.size(); i++) {
      Object o = list.get(i);
      if (o instanceof Node2) {
        ((Node2) o).index = i;
      } else {
        ((Edge2) o).index = i;
      }
    }
  }

  public boolean containsNode(Node2 n) {
    return n.graph == this;
  }

  public boolean contains(Node2 n) {
    return n.graph == this;
  }

  public boolean contains(Edge2 e) {
    return e.graph == this;
  }

  public boolean containsEdge(Edge2 e) {
    return e.graph == this;
  }

  /**
   * Removes every node and edge.
   */
  public void clear() {
    while (!nodes.isEmpty()) {
      removeNode((Node2) nodes.get(nodes.size() - 1));
    }
  }

  public boolean isEmpty() {
    return nodes.isEmpty();
  }

  public int nodeCount() {
    return nodes.size();
  }

  public int edgeCount() {
    return edges.size();
  }

  /**
   * One more than the highest node index; node indices are dense, so this is the node count.
   */
  public int nodeIndexBound() {
    return nodes.size();
  }

  public int edgeIndexBound() {
    return edges.size();
  }

  public Node2 firstNode() {
    return nodes.isEmpty() ? null : (Node2) nodes.get(0);
  }

  public Edge2 firstEdge() {
    return edges.isEmpty() ? null : (Edge2) edges.get(0);
  }

  public Edge2 lastEdge() {
    return edges.isEmpty() ? null : (Edge2) edges.get(edges.size() - 1);
  }

  public Node2[] getNodeArray() {
    return (Node2[]) nodes.toArray(new Node2[nodes.size()]);
  }

  public Edge2[] edgeArray() {
    return getEdgeArray();
  }

  public Edge2[] getEdgeArray() {
    return (Edge2[]) edges.toArray(new Edge2[edges.size()]);
  }

  /**
   * The cursors run over the nodes and edges present when they are made.
   */
  public NodeCursor nodes() {
    return new NodeList(nodes).cursor();
  }

  public NodeCursor nodeCursor() {
    return nodes();
  }

  public NodeCursor getNodeCursor() {
    return nodes();
  }

  public EdgeCursor edges() {
    return new EdgeUpdate(edges).cursor();
  }

  public ChainMap createNodeMap() {
    HashDataMap m = new HashDataMap(this);
    maps.add(m);
    return m;
  }

  public ValueMap createEdgeMap() {
    HashDataMap m = new HashDataMap(this);
    maps.add(m);
    return m;
  }

  public ChainMap createChainMap() {
    return createNodeMap();
  }

  public void disposeChainMap(ChainMap map) {
    dispose(map);
  }

  public void disposeMap(ChainMap map) {
    dispose(map);
  }

  public void disposeNodeMap(ChainMap map) {
    dispose(map);
  }

  public void disposeEdgeMap(EdgeMap map) {
    dispose(map);
  }

  private void dispose(DataMap map) {
    if (!maps.remove(map)) {
      throw new IllegalArgumentException("map not created by this graph");
    }
    ((HashDataMap) map).clear();
  }

  public DataMap getDataMap(Object key) {
    return (DataMap) dataMaps.get(key);
  }

  public void setDataMap(Object key, DataMap map) {
    dataMaps.put(key, map);
  }

  public void removeDataMap(Object key) {
    dataMaps.remove(key);
  }

  private Object selectionModel;

  /**
   * The selection model shared with other graphs of a hierarchy, or null.
   */
  public Object getSelectionModel() {
    return selectionModel;
  }

  public void setSelectionModel(Object model) {
    selectionModel = model;
  }
}
