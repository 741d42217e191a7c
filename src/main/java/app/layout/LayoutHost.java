package app.layout;

import app.graph.ChainMap;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Node2;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * A layout graph built for outside objects: each object added gets a node or an edge. The layout
 * map leads from an object to its node or edge, the node map from a node back to its object.
 */
public class LayoutHost {
  private final CoreLayoutGraph graph;
  private final Map layoutMap = new HashMap();
  private final ChainMap nodeMap;

  public LayoutHost(CoreLayoutGraph graph) {
    this.graph = graph;
    this.nodeMap = graph.createNodeMap();
  }

  public CoreLayoutGraph getGraph() {
    return graph;
  }

  public Node2 addNode(Object obj) {
    Node2 n = graph.createNode();
    layoutMap.put(obj, n);
    nodeMap.set(n, obj);
    return n;
  }

  public Edge2 addEdge(Object obj, Object source, Object target) {
    Edge2 e = graph.createEdge((Node2) layoutMap.get(source), (Node2) layoutMap.get(target));
    layoutMap.put(obj, e);
    return e;
  }

  static Map getLayoutMap(LayoutHost host) {
    return host.layoutMap;
  }

  static ChainMap getNodeMap(LayoutHost host) {
    return host.nodeMap;
  }

  public NodeLayout2 getNodeLayout(Node2 n) {
    return graph.getNodeLayout(n);
  }

  public EdgeLayout2 getEdgeLayout(Edge2 e) {
    return graph.getEdgeLayout(e);
  }

  public CoreNodeLabelLayout[] getNodeLabelLayouts(Node2 n) {
    return graph.getLabelLayout(n);
  }

  public CoreEdgeLabelLayout[] getEdgeLabelLayouts(Edge2 e) {
    return graph.getLabelLayout(e);
  }

  public Rectangle getBounds() {
    return graph.getBoundingBox();
  }

  /**
   * The layout results by the outside objects, read from the graph when asked.
   */
  public LayoutView getView() {
    return new DelegatingLayoutStore(this);
  }

  /**
   * A data map from a node to the outside object it stands for; other keys are looked up in map.
   */
  public DataMap getNodeLookup(ChainMap map) {
    return new NodeLookupFilter(this, map);
  }
}
