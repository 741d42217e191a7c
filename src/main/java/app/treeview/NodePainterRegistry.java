package app.treeview;

import app.graph.DataMap;
import app.graph.Edge2;
import app.graph.EdgeCursor;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;
import app.nodes.Canvas;
import app.nodes.GraphObject;
import app.nodes.NodeContext;
import core.geom.Insets2;

import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.tree.TreePath;

/**
 * The hierarchy of a root graph: group nodes hold nodes of their own graph, folder nodes hold an
 * inner graph. A mirror tree has one tree node per graph (its root) and per node, each node's tree
 * node pointing by its edge at the root of its graph. Hierarchy changes go out as TreeChanges.
 */
public class NodePainterRegistry {
  /**
   * A global switch read by the hierarchy loops; it starts off.
   */
  public static boolean flag;

  private static final Map REGISTRIES = new WeakHashMap();

  private final Graph2 root;
  private final Graph2 tree = new Graph2();
  private final Map graphRoots = new HashMap();
  private final Map graphToTreeNodes = new HashMap();
  private final DataMap treeToGraphNodes = tree.createNodeMap();
  private final Map parents = new HashMap();
  private final Set groupNodes = new HashSet();
  private final Map anchors = new HashMap();
  private final Map graphStates = new HashMap();
  private final List changeListeners = new ArrayList();

  public NodePainterRegistry(Graph2 root) {
    this.root = root;
    register(root, null);
  }

  /**
   * The registry managing the graph, or null.
   */
  public static NodePainterRegistry forGraph(Graph2 graph) {
    WeakReference ref = graph == null ? null : (WeakReference) REGISTRIES.get(graph);
    return ref == null ? null : (NodePainterRegistry) ref.get();
  }

  private void register(Graph2 g, Node2 anchor) {
    REGISTRIES.put(g, new WeakReference(this));
    Node2 treeRoot = tree.createNode();
    graphRoots.put(g, treeRoot);
    graphStates.put(g, new GraphState(this));
    if (anchor != null) {
      anchors.put(g, anchor);
      tree.createEdge(treeRoot, (Node2) graphToTreeNodes.get(anchor));
    }
    if (g instanceof Canvas) {
      ((Canvas) g).addGraphListener(new TreeGraphListener(this));
    }
    for (NodeCursor c = g.nodes(); c.ok(); c.advance()) {
      Node2 n = c.current();
      Node2 t = tree.createNode();
      graphToTreeNodes.put(n, t);
      treeToGraphNodes.set(t, n);
      tree.createEdge(t, treeRoot);
    }
  }

  public Graph2 getRootGraph() {
    return root;
  }

  public boolean isManaged(Graph2 g) {
    return forGraph(g) == this;
  }

  /**
   * Makes a new group node in the graph.
   */
  public Node2 createGroupNode(Graph2 g) {
    Node2 n = g.createNode();
    groupNodes.add(n);
    return n;
  }

  /**
   * Makes a new folder node in the graph with an empty inner graph of the same kind.
   */
  public Node2 createFolderNode(Graph2 g) {
    Node2 n = g.createNode();
    Graph2 inner = g instanceof Canvas ? new Canvas() : new Graph2();
    n.setChildGraph(inner);
    register(inner, n);
    return n;
  }

  public boolean isGroupNode(Node2 n) {
    return n != null && groupNodes.contains(n);
  }

  public boolean isFolderNode(Node2 n) {
    return n != null && n.getChildGraph() != null && anchors.get(n.getChildGraph()) == n;
  }

  public boolean isNormalNode(Node2 n) {
    return !isGroupNode(n) && !isFolderNode(n);
  }

  /**
   * The group holding the node, else the folder node of its graph; null at the top of the root
   * graph.
   */
  public Node2 getParentNode(Node2 n) {
    Node2 p = (Node2) parents.get(n);
    return p != null ? p : getAnchorNode(n.getGraph());
  }

  public Node2 getParent(Node2 n) {
    return getParentNode(n);
  }

  /**
   * The node a node stands in for when it is not matched itself: its parent.
   */
  public Node2 resolve(Node2 n) {
    return getParentNode(n);
  }

  public Node2 getAnchorNode(Graph2 g) {
    return (Node2) anchors.get(g);
  }

  /**
   * Whether the first node is above the second; a null first node is the root, above all.
   */
  public boolean isAncestor(Node2 ancestor, Node2 n) {
    if (ancestor == null) {
      return true;
    }
    for (Node2 p = n == null ? null : getParentNode(n); p != null; p = getParentNode(p)) {
      if (p == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * The nodes right below the node: a group's members, or the top nodes of a folder's inner
   * graph.
   */
  public NodeList getChildren(Node2 n) {
    NodeList list = new NodeList();
    Graph2 g = childGraphOf(n);
    if (g == null) {
      return list;
    }
    boolean folder = isFolderNode(n);
    for (NodeCursor c = g.nodes(); c.ok(); c.advance()) {
      Node2 m = c.current();
      Object p = parents.get(m);
      if (folder ? p == null : p == n) {
        list.add(m);
      }
    }
    return list;
  }

  /**
   * The top nodes of a graph, the ones no group holds.
   */
  public NodeList getTopNodes(Graph2 g) {
    NodeList list = new NodeList();
    for (NodeCursor c = g.nodes(); c.ok(); c.advance()) {
      if (parents.get(c.current()) == null) {
        list.add(c.current());
      }
    }
    return list;
  }

  public boolean hasChildren(Node2 n) {
    return !getChildren(n).isEmpty();
  }

  /**
   * The graph the node's children live in: a folder's inner graph, a node's own graph otherwise.
   */
  public Graph2 childGraphOf(Node2 n) {
    return isFolderNode(n) ? n.getChildGraph() : n.getGraph();
  }

  public Graph2 getInnerGraph(Node2 n) {
    return childGraphOf(n);
  }

  static Graph2 innerGraphOf(NodePainterRegistry registry, Node2 n) {
    return n == null ? registry.root : registry.childGraphOf(n);
  }

  /**
   * The group nodes of the graph, with those of the inner graphs below it when recursive.
   */
  public NodeList getGroupNodes(Graph2 g, boolean recursive) {
    NodeList list = new NodeList();
    for (NodeCursor c = g.nodes(); c.ok(); c.advance()) {
      Node2 n = c.current();
      if (isGroupNode(n)) {
        list.add(n);
      }
      if (recursive && isFolderNode(n)) {
        list.addAll(getGroupNodes(n.getChildGraph(), true));
      }
    }
    return list;
  }

  /**
   * The group stops being one; its members go to its parent.
   */
  public void ungroup(Node2 n) {
    setParentNode(getChildren(n), getParentNode(n));
    groupNodes.remove(n);
  }

  private void reparentChildren(Node2 n) {
    Object up = parents.get(n);
    Object[] keys = parents.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      if (parents.get(keys[i]) == n) {
        if (up == null) {
          parents.remove(keys[i]);
        } else {
          parents.put(keys[i], up);
        }
      }
    }
  }

  void forget(Node2 n) {
    groupNodes.remove(n);
    reparentChildren(n);
    parents.remove(n);
  }

  /**
   * The nodes leave their groups for the top of their graph.
   */
  public void detachNodes(NodeList nodes) {
    for (NodeCursor c = nodes.cursor(); c.ok(); c.advance()) {
      setParentNode(new NodeList(c.current()), getAnchorNode(c.current().getGraph()));
    }
  }

  public void moveNodes(NodeList nodes, Node2 parent) {
    setParentNode(nodes, parent);
  }

  /**
   * Gives the nodes a new parent: a group holds them, a group of another graph after taking them
   * into its graph; the folder node of their graph (null in the root graph) puts them at its top;
   * null takes them to the top of the root graph, another folder node into its inner graph, without
   * their edges. A node is never put into itself nor into a group or folder it holds: it stays.
   * Sent as one move (type 3) per node, from its tree parent before, to the tree path of its parent
   * after (the list's owner); a canvas tells a move into another graph itself.
   */
  public void setParentNode(NodeList nodes, Node2 parent) {
    for (NodeCursor c = nodes.cursor(); c.ok(); c.advance()) {
      Node2 n = c.current();
      Graph2 g = n.getGraph();
      Object from = parentOf(n);
      if (parent == n || isAncestor(n, parent)) {
        continue;
      }
      if (parent == getAnchorNode(g)) {
        parents.remove(n);
      } else if (parent == null || isFolderNode(parent) && parent.getChildGraph() != g) {
        if (g instanceof Canvas && parents.containsKey(n)) {
          // told as leaving its group first, as a removed node is
          detachNodes(new NodeList(n));
        }
        parents.remove(n);
        if (g instanceof Canvas) {
          // the canvas moves it with its box and tells the move (type 11)
          innerGraphOf(this, parent).reInsertNode(n);
          continue;
        }
        g.removeNode(n);
        innerGraphOf(this, parent).reInsertNode(n);
      } else {
        if (parent.getGraph() != g) {
          // into the group's graph first, with its box, as into a folder
          setParentNode(new NodeList(n), getAnchorNode(parent.getGraph()));
          from = parentOf(n);
        }
        parents.put(n, parent);
      }
      NodeList moved = new NodeList(n);
      moved.setOwner(new TreePath(getPathOf(n)));
      fireChange(new TreeChange(this, (byte) 3, from, moved));
    }
  }

  /**
   * Edges of managed graphs belong to the registry.
   */
  public boolean containsEdge(Edge2 e) {
    return e.getGraph() != null && isManaged(e.getGraph());
  }

  public void addChangeListener(GraphChangeListener l) {
    changeListeners.add(l);
  }

  public void removeChangeListener(GraphChangeListener l) {
    changeListeners.remove(l);
  }

  public void fireChange(TreeChange change) {
    Object[] l = changeListeners.toArray();
    for (int i = 0; i < l.length; i++) {
      ((GraphChangeListener) l[i]).handleChange(change);
    }
  }

  /**
   * Fits a group realizer around the boxes of its members, grown by its insets; only while it
   * is a group, has members and resizes itself.
   */
  public void updateBounds(NodeContext realizer) {
    Node2 n = realizer.getNode();
    if (n == null || !(n.getGraph() instanceof Canvas) || !isGroupNode(n)) {
      return;
    }
    if (realizer instanceof GroupNodeRealizer && !((GroupNodeRealizer) realizer).isAutoResize()) {
      return;
    }
    NodeList children = getChildren(n);
    if (children.isEmpty()) {
      return;
    }
    Rectangle2D r = boundsOf((Canvas) n.getGraph(), children);
    if (realizer instanceof GroupNodeHost) {
      Insets2 in = ((GroupNodeHost) realizer).getInsets();
      r = new Rectangle2D.Double(r.getX() - in.left, r.getY() - in.top, r.getWidth() + in.left + in.right, r.getHeight() + in.top + in.bottom);
    }
    realizer.setLocation(r.getX(), r.getY());
    realizer.setSize(r.getWidth(), r.getHeight());
    if (realizer instanceof GroupNodeRealizer) {
      ((GroupNodeRealizer) realizer).setChanging(false);
    }
  }

  /**
   * The union of the boxes of the nodes on the canvas; null for none.
   */
  public static Rectangle2D boundsOf(Canvas canvas, NodeList nodes) {
    Rectangle2D r = null;
    for (NodeCursor c = nodes.cursor(); c.ok(); c.advance()) {
      GraphObject o = canvas.getNodeObject(c.current());
      Rectangle2D b = new Rectangle2D.Double(o.getX(), o.getY(), o.getWidth(), o.getHeight());
      if (r == null) {
        r = b;
      } else {
        r.add(b);
      }
    }
    return r;
  }

  static Node2 toTreeNode(NodePainterRegistry registry, Node2 n) {
    return (Node2) registry.graphToTreeNodes.get(n);
  }

  static Node2 toGraphNode(NodePainterRegistry registry, Node2 treeNode) {
    return (Node2) registry.treeToGraphNodes.get(treeNode);
  }

  /**
   * Points the tree node at its new parent in the mirror tree. With its subtree, a group moved to
   * another canvas takes its members (and theirs) along, untold: its own move tells them.
   */
  static void moveTreeNode(NodePainterRegistry registry, Node2 treeNode, Node2 newParent, Edge2 pred, boolean withSubtree) {
    for (EdgeCursor c = treeNode.outEdges(); c.ok(); c.advance()) {
      registry.tree.removeEdge(c.current());
    }
    if (newParent != null) {
      registry.tree.createEdge(treeNode, newParent);
    }
    Node2 n = toGraphNode(registry, treeNode);
    Object[] members = withSubtree ? registry.parents.keySet().toArray() : new Object[0];
    java.util.Arrays.sort(members, (x, y) -> ((Node2) x).index() - ((Node2) y).index());
    for (int i = 0; i < members.length; i++) {
      Node2 m = (Node2) members[i];
      if (registry.parents.get(m) == n && m.getGraph() != n.getGraph()) {
        ((Canvas) n.getGraph()).takeIn(m);
        moveTreeNode(registry, toTreeNode(registry, m), newParent, null, registry.isGroupNode(m));
      }
    }
  }

  static DataMap getTreeToGraphNodes(NodePainterRegistry registry) {
    return registry.treeToGraphNodes;
  }

  static Map getGraphToTreeNodes(NodePainterRegistry registry) {
    return registry.graphToTreeNodes;
  }

  static Graph2 getTree(NodePainterRegistry registry) {
    return registry.tree;
  }

  static Map getGraphRoots(NodePainterRegistry registry) {
    return registry.graphRoots;
  }

  static GraphState getGraphState(NodePainterRegistry registry, Graph2 g) {
    return (GraphState) registry.graphStates.get(g);
  }

  public Graph2 rootGraph() {
    return root;
  }

  /**
   * The tree parent of a node: its parent node, or the root graph at the top.
   */
  Object parentOf(Node2 n) {
    Node2 p = getParentNode(n);
    return p != null ? (Object) p : root;
  }

  /**
   * The tree path for an event: a node's path leads to its parent, a graph's path to the graph's
   * own element (the root graph or its folder node); a tree path is its own.
   */
  public Object[] getPathOf(Object o) {
    return getPathOf(o, !(o instanceof Node2));
  }

  public Object[] getPathOf(Object o, boolean toItself) {
    if (o instanceof TreePath) {
      return ((TreePath) o).getPath();
    }
    List path = new ArrayList();
    Object at = o;
    if (at instanceof Graph2) {
      Node2 anchor = getAnchorNode((Graph2) at);
      at = anchor != null ? (Object) anchor : root;
    }
    if (!toItself && at instanceof Node2) {
      at = parentOf((Node2) at);
    }
    while (at instanceof Node2) {
      path.add(0, at);
      at = parentOf((Node2) at);
    }
    path.add(0, root);
    return path.toArray();
  }

  /**
   * The innermost graph holding both graphs (nested through folder nodes).
   */
  public Graph2 commonAncestor(Graph2 a, Graph2 b) {
    Set above = new HashSet();
    for (Graph2 g = a; g != null; g = getAnchorNode(g) == null ? null : getAnchorNode(g).getGraph()) {
      above.add(g);
    }
    for (Graph2 g = b; g != null; g = getAnchorNode(g) == null ? null : getAnchorNode(g).getGraph()) {
      if (above.contains(g)) {
        return g;
      }
    }
    return root;
  }
}
