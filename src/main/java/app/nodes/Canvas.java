package app.nodes;

import a.base.GraphFactory;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.GraphEvent;
import app.graph.GraphEventListener;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.treeview.EdgeChangeListener;
import app.treeview.NodePainterRegistry;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph with a drawable object for every node and edge, a selection, views that show it and
 * listeners told of its changes.
 */
public class Canvas extends Graph2 {
  private final Map nodeObjects = new HashMap();
  private final Map edgeObjects = new HashMap();
  private GraphObject defaultNodeObject = new NodeContext();
  private EdgeStyleEditor defaultEdgeObject = new EdgeStyleEditor();
  private SelectionModel selection = new SelectionModel();
  private final List graphListeners = new ArrayList();
  private final List graph2Listeners = new ArrayList();
  private final List edgeChangeListeners = new ArrayList();
  private final List views = new ArrayList();

  public Canvas() {
  }

  public GraphFactory getGraphFactory() {
    return new GraphFactory() {
      public Object createGraph() {
        return new Canvas();
      }
    };
  }

  public NodePainterRegistry getPainterRegistry() {
    return NodePainterRegistry.forGraph(this);
  }

  public void setDefaultNodeObject(GraphObject o) {
    defaultNodeObject = o;
  }

  public Node2 createNode() {
    Node2 n = super.createNode();
    GraphObject o = defaultNodeObject.createCopy(defaultNodeObject);
    bind(n, o);
    fireGraphEvent((byte) 0, n);
    return n;
  }

  public Node2 createNode(double x, double y, String label) {
    Node2 n = createNode();
    getNodeObject(n).setCenter(x, y);
    if (label != null) {
      getNodeObject(n).setLabelText(label);
    }
    return n;
  }

  public Edge2 createEdge(Node2 source, Node2 target) {
    Edge2 e = super.createEdge(source, target);
    edgeObjects.put(e, new EdgeStyleEditor(defaultEdgeObject));
    return e;
  }

  /**
   * Removal is told twice: before (type 2) and after (type 3) the node leaves.
   */
  public void removeNode(Node2 n) {
    fireGraphEvent((byte) 2, n);
    takeOut(n);
    fireGraphEvent((byte) 3, n);
  }

  private void takeOut(Node2 n) {
    super.removeNode(n);
    selection.setSelected(n, false);
  }

  /**
   * Puts a removed node back. A node of another canvas moves here with its drawable object and
   * without its edges; that canvas tells it as nodes moved to another graph (type 11), the list
   * owned by this canvas.
   */
  public void reInsertNode(Node2 n) {
    Canvas from = n.getGraph() instanceof Canvas && n.getGraph() != this ? (Canvas) n.getGraph() : null;
    if (from == null) {
      super.reInsertNode(n);
      fireGraphEvent((byte) 6, n);
      return;
    }
    takeIn(n);
    NodeList moved = new NodeList(n);
    moved.setOwner(this);
    from.fireGraphEvent((byte) 11, moved);
  }

  /**
   * Moves a node of another canvas here with its drawable object and without its edges, untold
   * (a group's member moved along with its group).
   */
  public void takeIn(Node2 n) {
    Canvas from = (Canvas) n.getGraph();
    from.takeOut(n);
    super.reInsertNode(n);
    bind(n, from.getNodeObject(n));
  }

  /**
   * Edge listeners learn of a put-back edge with the end nodes it had when it was taken out.
   */
  public void reInsertEdge(Edge2 e) {
    Node2 s = e.getSource();
    Node2 t = e.getTarget();
    super.reInsertEdge(e);
    for (int i = 0; i < edgeChangeListeners.size(); i++) {
      ((EdgeChangeListener) edgeChangeListeners.get(i)).applyEndpointStyles(e, true, s, t);
    }
  }

  private void bind(Node2 n, GraphObject o) {
    o.setNode(n);
    if (o instanceof NodeContext) {
      ((NodeContext) o).owner.graph = this;
      ((NodeContext) o).owner.hierarchy = NodePainterRegistry.forGraph(this);
    }
    nodeObjects.put(n, o);
  }

  public GraphObject getNodeObject(Node2 n) {
    return (GraphObject) nodeObjects.get(n);
  }

  /**
   * Gives the node a new drawable object and tells the listeners ("realizer").
   */
  public void setNodeObject(Node2 n, GraphObject o) {
    GraphObject old = getNodeObject(n);
    bind(n, o);
    fireGraph2Event(new Graph2Event(this, n, "realizer", old, o));
  }

  public EdgeStyleEditor getEdgeObject(Edge2 e) {
    return (EdgeStyleEditor) edgeObjects.get(e);
  }

  public EdgeStyleEditor edgeStyleEditor(Edge2 e) {
    return getEdgeObject(e);
  }

  /**
   * Gives every edge of the cursor that has no drawable object one.
   */
  public void applyUpdate(EdgeCursor c) {
    for (c.toFirst(); c.ok(); c.advance()) {
      Edge2 e = (Edge2) c.current();
      if (!edgeObjects.containsKey(e)) {
        edgeObjects.put(e, new EdgeStyleEditor(defaultEdgeObject));
      }
    }
  }

  public double getX(Node2 n) {
    return getNodeObject(n).getX();
  }

  public double getY(Node2 n) {
    return getNodeObject(n).getY();
  }

  public void setLocation(Node2 n, double x, double y) {
    getNodeObject(n).setLocation(x, y);
  }

  public void setSelectionModel(SelectionModel model) {
    super.setSelectionModel(model);
    selection = model;
  }

  public SelectionModel getSelection() {
    return selection;
  }

  public boolean isNodeSelected(Node2 n) {
    return selection.isSelected(n);
  }

  public boolean isEdgeSelected(Edge2 e) {
    return selection.isSelected(e);
  }

  /**
   * Marked means selected.
   */
  public boolean isNodeMarked(Node2 n) {
    return isNodeSelected(n);
  }

  public boolean isEdgeMarked(Edge2 e) {
    return isEdgeSelected(e);
  }

  public void setSelected(Node2 n, boolean state) {
    selection.setSelected(n, state);
  }

  public void setSelected(Edge2 e, boolean state) {
    selection.setSelected(e, state);
  }

  /**
   * Unselects the nodes and edges of this canvas.
   */
  public void unselectAll() {
    for (NodeCursor c = nodes(); c.ok(); c.advance()) {
      selection.setSelected(c.current(), false);
    }
    for (EdgeCursor c = edges(); c.ok(); c.advance()) {
      selection.setSelected(c.current(), false);
    }
  }

  public boolean accepts(CanvasItem item) {
    return item.getCanvas() == this;
  }

  /**
   * The smallest rectangle holding every node box; empty without nodes.
   */
  public Rectangle getContentBounds() {
    Rectangle r = null;
    for (NodeCursor c = nodes(); c.ok(); c.advance()) {
      GraphObject o = getNodeObject(c.current());
      Rectangle b = new java.awt.geom.Rectangle2D.Double(o.getX(), o.getY(), o.getWidth(), o.getHeight()).getBounds();
      r = r == null ? b : r.union(b);
    }
    return r == null ? new Rectangle() : r;
  }

  public void addView(GraphView view) {
    views.add(view);
  }

  public void removeView(GraphView view) {
    views.remove(view);
  }

  public void updateViews() {
    for (int i = 0; i < views.size(); i++) {
      ((GraphView) views.get(i)).updateView();
    }
  }

  public void addGraphListener(GraphEventListener l) {
    graphListeners.add(l);
  }

  public void removeGraphListener(GraphEventListener l) {
    graphListeners.remove(l);
  }

  public void addGraph2Listener(Graph2Listener l) {
    graph2Listeners.add(l);
  }

  public void addEdgeChangeListener(EdgeChangeListener l) {
    edgeChangeListeners.add(l);
  }

  /**
   * Tells the graph listeners of a change of the given type.
   */
  public void fireGraphEvent(byte type, Object data) {
    GraphEvent ev = new GraphEvent(this, type, data);
    Object[] ls = graphListeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((GraphEventListener) ls[i]).onGraphEvent(ev);
    }
  }

  public void fireGraph2Event(Graph2Event ev) {
    Object[] ls = graph2Listeners.toArray();
    for (int i = 0; i < ls.length; i++) {
      ((Graph2Listener) ls[i]).onGraph2DEvent(ev);
    }
  }
}
