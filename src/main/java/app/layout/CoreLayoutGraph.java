package app.layout;

import app.graph.CoreYList;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import core.geom.ArrowStyle;
import java.util.HashMap;
import java.util.Map;

/**
 * A graph with a layout: a box per node, a route per edge, a style key per node and styles at
 * edge ends. Data maps registered on the graph are also reached through {@link #get}.
 */
public class CoreLayoutGraph extends Graph2 {
  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  private final Map nodeStyles = new HashMap();
  private final Map sourceStyles = new HashMap();
  private final Map targetStyles = new HashMap();

  public CoreLayoutGraph() {
  }

  /**
   * The node's box; a node not yet placed has an empty box at the origin.
   */
  public NodeLayout2 getNodeLayout(Node2 n) {
    NodeLayout2 l = (NodeLayout2) nodeLayouts.get(n);
    if (l == null) {
      nodeLayouts.put(n, l = new NodeLayout2(0, 0, 0, 0));
    }
    return l;
  }

  public EdgeLayout2 getEdgeLayout(Edge2 e) {
    EdgeLayout2 l = (EdgeLayout2) edgeLayouts.get(e);
    if (l == null) {
      edgeLayouts.put(e, l = new EdgeLayout2());
    }
    return l;
  }

  public void setLocation(Node2 n, double x, double y) {
    NodeLayout2 l = getNodeLayout(n);
    l.x = x;
    l.y = y;
  }

  public void setSize(Node2 n, double width, double height) {
    NodeLayout2 l = getNodeLayout(n);
    l.width = width;
    l.height = height;
  }

  /**
   * Replaces the edge's route by the given points.
   */
  public void setPath(Edge2 e, CoreYList points) {
    getEdgeLayout(e).points = new CoreYList(points);
  }

  public DataMap get(Object key) {
    return getDataMap(key);
  }

  public ArrowStyle getStyle(Node2 n) {
    return (ArrowStyle) nodeStyles.get(n);
  }

  public void setNodeKey(Node2 n, ArrowStyle style) {
    nodeStyles.put(n, style);
  }

  public ArrowStyle sourceArrow(Edge2 e) {
    return (ArrowStyle) sourceStyles.get(e);
  }

  public void setSourceStyle(Edge2 e, ArrowStyle style) {
    sourceStyles.put(e, style);
  }

  public ArrowStyle targetArrow(Edge2 e) {
    return (ArrowStyle) targetStyles.get(e);
  }

  public void setTargetStyle(Edge2 e, ArrowStyle style) {
    targetStyles.put(e, style);
  }
}
