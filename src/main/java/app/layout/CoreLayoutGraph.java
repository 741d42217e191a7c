/*
 * Stores a layout beside the graph. Each node has a box, and each edge has absolute bends plus end
 * points kept as offsets from the centres of its end nodes. Nodes may also have a style, edge ends
 * may have styles, and nodes and edges may have labels, all in per-object hash maps. Reading the
 * box or route of a node or edge that has none creates and stores a default one, so later setters
 * change that same object in place. The Abs accessors add or subtract the end node's current
 * centre, so moving a node carries its edge ends along while bends stay put. The Object-typed
 * overloads cast their argument and delegate to the typed methods.
 */
package app.layout;

import app.graph.CoreYList;
import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.Graph2;
import app.graph.Node2;
import core.geom.ArrowStyle;
import app.geom.CoreYPoint;
import app.graph.EdgeCursor;
import app.graph.EdgeUpdate;
import app.graph.NodeCursor;
import core.geom.CoreYDimension;
import core.geom.CoreYPointPath;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph with a layout: a box per node, a route per edge, a style key per node and styles at
 * edge ends. Data maps registered on the graph are also reached through {@link #get}.
 */
public class CoreLayoutGraph extends Graph2 implements LayoutView {
  /**
   * Keyed by node. Entries are added by getNodeLayout on first read, including by any getter such
   * as getX.
   */
  private final Map nodeLayouts = new HashMap();
  private final Map edgeLayouts = new HashMap();
  /**
   * The three style maps have no defaults, so a node or edge end without a style reads as null.
   */
  private final Map nodeStyles = new HashMap();
  private final Map sourceStyles = new HashMap();
  private final Map targetStyles = new HashMap();

  public CoreLayoutGraph() {
  }

  /**
   * The node's box; a node not yet placed has an empty box at the origin.
   */
  public NodeLayout2 getNodeLayout(Node2 n) {
    // A missing box is created as 0,0,0,0 and stored, so the caller and later setters share one
    // NodeLayout2.
    NodeLayout2 l = (NodeLayout2) nodeLayouts.get(n);
    if (l == null) {
      nodeLayouts.put(n, l = new NodeLayout2(0, 0, 0, 0));
    }
    return l;
  }

  public EdgeLayout2 getEdgeLayout(Edge2 e) {
    // A new route has no bends and both end offsets at the node centres.
    EdgeLayout2 l = (EdgeLayout2) edgeLayouts.get(e);
    if (l == null) {
      edgeLayouts.put(e, l = new EdgeLayout2());
    }
    return l;
  }

  /**
   * Changes the stored box in place, so a NodeLayout2 obtained earlier sees the new location.
   */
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
    // Stores a new CoreYList built from the given points as the bends. The end points are left
    // unchanged.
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

  /**
   * Label lists per owner, created by labelsOf on the first addLabel for that owner.
   */
  private final Map nodeLabels = new HashMap();
  private final Map edgeLabels = new HashMap();

  public NodeLayout2 getLayout(Node2 n) {
    return getNodeLayout(n);
  }

  public EdgeLayout2 getLayout(Edge2 e) {
    return getEdgeLayout(e);
  }

  /**
   * The box of a node given as an object (it must be a node of this graph).
   */
  public NodeLayout2 getLayout(Object n) {
    return getNodeLayout((Node2) n);
  }

  public NodeLayout2 getNodeLayout(Object n) {
    return getNodeLayout((Node2) n);
  }

  public EdgeLayout2 getEdgeLayout(Object e) {
    return getEdgeLayout((Edge2) e);
  }

  /**
   * Gives the node a label with the given box; the box is relative to the graph.
   */
  public CoreNodeLabelLayout addLabel(Node2 n, core.geom.Bounds box) {
    CoreNodeLabelLayout l = new CoreNodeLabelLayout(n, box);
    labelsOf(nodeLabels, n).add(l);
    return l;
  }

  public CoreEdgeLabelLayout addLabel(Edge2 e, core.geom.Bounds box) {
    CoreEdgeLabelLayout l = new CoreEdgeLabelLayout(e, box);
    labelsOf(edgeLabels, e).add(l);
    return l;
  }

  /**
   * Returns the owner's stored list and creates an empty one when there is none, so addLabel can
   * always append.
   */
  private static List labelsOf(Map labels, Object owner) {
    List l = (List) labels.get(owner);
    if (l == null) {
      labels.put(owner, l = new ArrayList());
    }
    return l;
  }

  public CoreNodeLabelLayout[] getLabelLayout(Node2 n) {
    List l = (List) nodeLabels.get(n);
    // An owner without labels gets an empty array, not null. The array is a new one, so changing
    // it does not change the stored labels.
    return l == null ? new CoreNodeLabelLayout[0] : (CoreNodeLabelLayout[]) l.toArray(new CoreNodeLabelLayout[l.size()]);
  }

  public CoreEdgeLabelLayout[] getLabelLayout(Edge2 e) {
    List l = (List) edgeLabels.get(e);
    return l == null ? new CoreEdgeLabelLayout[0] : (CoreEdgeLabelLayout[]) l.toArray(new CoreEdgeLabelLayout[l.size()]);
  }

  public CoreNodeLabelLayout[] getNodeLabelLayout(Object n) {
    return getLabelLayout((Node2) n);
  }

  public CoreEdgeLabelLayout[] getEdgeLabelLayout(Object e) {
    return getLabelLayout((Edge2) e);
  }

  public Node2 getFeature(CoreNodeLabelLayout label) {
    return label.getNode();
  }

  public Edge2 getFeature(CoreEdgeLabelLayout label) {
    return label.getEdge();
  }

  public double getX(Node2 n) {
    return getNodeLayout(n).x;
  }

  public double getY(Node2 n) {
    return getNodeLayout(n).y;
  }

  public double getWidth(Node2 n) {
    return getNodeLayout(n).width;
  }

  public double getHeight(Node2 n) {
    return getNodeLayout(n).height;
  }

  public double getCenterX(Node2 n) {
    NodeLayout2 l = getNodeLayout(n);
    // The centre is the left edge plus half the width. For example x = 10 and width = 30 give 25.
    return l.x + l.width / 2;
  }

  public double getCenterY(Node2 n) {
    NodeLayout2 l = getNodeLayout(n);
    return l.y + l.height / 2;
  }

  public CoreYPoint getCenter(Node2 n) {
    return new CoreYPoint(getCenterX(n), getCenterY(n));
  }

  public CoreYPoint getLocation(Node2 n) {
    return new CoreYPoint(getX(n), getY(n));
  }

  public CoreYDimension getSize(Node2 n) {
    return new CoreYDimension(getWidth(n), getHeight(n));
  }

  public core.geom.Bounds getRectangle(Node2 n) {
    NodeLayout2 l = getNodeLayout(n);
    return new core.geom.Bounds(l.x, l.y, l.width, l.height);
  }

  public void setCenter(Node2 n, double x, double y) {
    NodeLayout2 l = getNodeLayout(n);
    // Uses the current size, so a size change must come first. For example, centre (50,40) with a
    // 20 by 10 box puts the corner at (40,35).
    setLocation(n, x - l.width / 2, y - l.height / 2);
  }

  public void setCenter(Node2 n, CoreYPoint p) {
    setCenter(n, p.x, p.y);
  }

  public void setSize(Node2 n, CoreYDimension d) {
    setSize(n, d.getWidth(), d.getHeight());
  }

  public void setLocation(Node2 n, CoreYPoint p) {
    setLocation(n, p.x, p.y);
  }

  public void moveBy(Node2 n, double dx, double dy) {
    NodeLayout2 l = getNodeLayout(n);
    // Only the box moves. Edge end offsets follow the centre, but bends stay where they are.
    setLocation(n, l.x + dx, l.y + dy);
  }

  /**
   * The bends of the edge.
   */
  public CoreYPointPath getPoints(Edge2 e) {
    return new CoreYPointPath(getEdgeLayout(e).points);
  }

  public CoreYList getPointList(Edge2 e) {
    return new CoreYList(getEdgeLayout(e).points);
  }

  /**
   * The whole route: the source end, the bends, the target end, all absolute.
   */
  public CoreYPointPath getPath(Edge2 e) {
    return new CoreYPointPath(getPathList(e));
  }

  public CoreYList getPathList(Edge2 e) {
    CoreYList l = new CoreYList();
    // The order is source end, then bends, then target end, with both ends made absolute through
    // the current node centres.
    l.add(getSourcePointAbs(e));
    l.addAll(getEdgeLayout(e).points);
    l.add(getTargetPointAbs(e));
    return l;
  }

  public void setPoints(Edge2 e, CoreYList bends) {
    getEdgeLayout(e).points = new CoreYList(bends);
  }

  public void setPoints(Edge2 e, CoreYPointPath bends) {
    getEdgeLayout(e).points = new CoreYList(bends.toList());
  }

  /**
   * Takes a whole route: its first and last points become the end points, the rest the bends.
   */
  public void setPath(Edge2 e, CoreYPointPath path) {
    List points = path.toList();
    // Both end points are required. Exactly two points gives a route with no bends.
    if (points.size() < 2) {
      throw new IllegalArgumentException("a path has two end points");
    }
    // The ends are stored relative to the end nodes' current centres, so the nodes should be
    // placed before this call.
    setEndPointsAbs(e, toPoint(points.get(0)), toPoint(points.get(points.size() - 1)));
    // The first and last points are dropped. For example, a path of 4 points keeps the 2 middle
    // points as bends.
    getEdgeLayout(e).points = new CoreYList(points.subList(1, points.size() - 1));
  }

  private static CoreYPoint toPoint(Object p) {
    // Route points are read as ArrowStyle values through their public x and y.
    ArrowStyle a = (ArrowStyle) p;
    return new CoreYPoint(a.x, a.y);
  }

  public void setEndPointsAbs(Edge2 e, CoreYPoint source, CoreYPoint target) {
    setSourcePointAbs(e, source);
    setTargetPointAbs(e, target);
  }

  public CoreYPoint getSourcePointRel(Edge2 e) {
    // Returns a new point holding the stored offset.
    return toPoint(getEdgeLayout(e).sourcePoint);
  }

  public CoreYPoint getTargetPointRel(Edge2 e) {
    return toPoint(getEdgeLayout(e).targetPoint);
  }

  public void setSourcePointRel(Edge2 e, CoreYPoint p) {
    // Stores the given point object itself as the offset.
    getEdgeLayout(e).sourcePoint = p;
  }

  public void setTargetPointRel(Edge2 e, CoreYPoint p) {
    getEdgeLayout(e).targetPoint = p;
  }

  public CoreYPoint getSourcePointAbs(Edge2 e) {
    ArrowStyle p = getEdgeLayout(e).sourcePoint;
    // The stored offset is added to the source node's centre. For example, centre (25,15) and
    // offset (15,0) give (40,15).
    return new CoreYPoint(getCenterX(e.source()) + p.x, getCenterY(e.source()) + p.y);
  }

  public CoreYPoint getTargetPointAbs(Edge2 e) {
    ArrowStyle p = getEdgeLayout(e).targetPoint;
    return new CoreYPoint(getCenterX(e.target()) + p.x, getCenterY(e.target()) + p.y);
  }

  public void setSourcePointAbs(Edge2 e, CoreYPoint p) {
    // This is the inverse of getSourcePointAbs: the centre is subtracted, so reading the point
    // back returns p while the node stays put.
    setSourcePointRel(e, new CoreYPoint(p.x - getCenterX(e.source()), p.y - getCenterY(e.source())));
  }

  public void setTargetPointAbs(Edge2 e, CoreYPoint p) {
    setTargetPointRel(e, new CoreYPoint(p.x - getCenterX(e.target()), p.y - getCenterY(e.target())));
  }

  public EdgeUpdate getEdgeList() {
    return new EdgeUpdate(edges());
  }

  /**
   * The smallest integer rectangle holding every node box and every bend; empty for an empty
   * graph.
   */
  public Rectangle getBoundingBox() {
    // Null until the first node box or bend is seen, so an empty graph can be told apart.
    Rectangle r = null;
    for (NodeCursor c = nodes(); c.ok(); c.advance()) {
      NodeLayout2 l = getNodeLayout(c.node());
      // getBounds rounds the double box outward to whole numbers. For example, x = 1.5 with width
      // 2 becomes x = 1 with width 3.
      Rectangle box = new java.awt.geom.Rectangle2D.Double(l.x, l.y, l.width, l.height).getBounds();
      r = r == null ? box : r.union(box);
    }
    // Only bends are counted; edge end points are not part of the box.
    for (EdgeCursor c = edges(); c.ok(); c.advance()) {
      CoreYList points = getEdgeLayout(c.edge()).points;
      for (int i = 0; i < points.size(); i++) {
        ArrowStyle p = (ArrowStyle) points.get(i);
        if (r == null) {
          // With no nodes at all, the first bend starts a zero-size rectangle at its floored
          // coordinates.
          r = new Rectangle((int) Math.floor(p.x), (int) Math.floor(p.y), 0, 0);
        } else {
          r.add(p.x, p.y);
        }
      }
    }
    // A graph with neither nodes nor bends gives an all-zero rectangle.
    return r == null ? new Rectangle() : r;
  }

  public NodeLayout2 getBox(Object obj) {
    return getNodeLayout((Node2) obj);
  }

  public EdgeLayout2 getRoutes(Object obj) {
    return getEdgeLayout((Edge2) obj);
  }

  public CoreNodeLabelLayout[] getEdgePorts(Object obj) {
    return getLabelLayout((Node2) obj);
  }

  public CoreEdgeLabelLayout[] getNodePorts(Object obj) {
    return getLabelLayout((Edge2) obj);
  }

  /**
   * The bounding box of nodes and route points.
   */
  public Rectangle getBounds() {
    return getBoundingBox();
  }

  public core.geom.Bounds getBoundsOf(Node2 n) {
    NodeLayout2 l = getNodeLayout(n);
    return new core.geom.Bounds(l.x, l.y, l.width, l.height);
  }

  public Node2 nodeOf(CoreNodeLabelLayout label) {
    return label.getNode();
  }

  public Edge2 edgeOf(CoreEdgeLabelLayout label) {
    return label.getEdge();
  }
}
