package app.layout.wrap;

import app.graph.CoreYList;
import app.graph.DataMap;
import app.graph.Graph2;
import app.graph.Node2;
import app.graph.NodeCursor;
import app.graph.NodeList;

import java.util.HashMap;
import java.util.Map;

/**
 * The grouping of a graph as a tree: the graph's data map under OrganicLayouter.GROUP_KEY gives
 * the group node of a node (none for a node at the top). The root, null, stands for the top.
 */
public class TreeWrapper {
  private Graph2 graph;
  private Map children = new HashMap();
  private Map parents = new HashMap();

  public TreeWrapper(Graph2 graph) {
    this.graph = graph;
    DataMap groups = graph.getDataMap(app.layout.grouping.OrganicLayouter.GROUP_KEY);
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Node2 n = nc.node();
      Object g = groups == null ? null : groups.get(n);
      Node2 parent = g instanceof Node2 && graph.containsNode((Node2) g) ? (Node2) g : null;
      parents.put(n, parent);
      childList(parent).add(n);
    }
  }

  private NodeList childList(Node2 parent) {
    NodeList l = (NodeList) children.get(parent);
    if (l == null) {
      children.put(parent, l = new NodeList());
    }
    return l;
  }

  /**
   * True when no node of the graph lies in a group.
   */
  public static boolean isFlat(Graph2 graph) {
    DataMap groups = graph.getDataMap(app.layout.grouping.OrganicLayouter.GROUP_KEY);
    if (groups == null) {
      return true;
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.advance()) {
      Object g = groups.get(nc.node());
      if (g instanceof Node2 && graph.containsNode((Node2) g)) {
        return false;
      }
    }
    return true;
  }

  public Node2 getRoot() {
    return null;
  }

  /**
   * The group node the node lies in; null at the top.
   */
  public Node2 getParent(Node2 n) {
    return (Node2) parents.get(n);
  }

  public NodeList getChildren(Node2 group) {
    return new NodeList(childList(group));
  }

  public boolean isGroup(Node2 n) {
    return n != null && !childList(n).isEmpty();
  }

  /**
   * The nodes below the group, each before the nodes in it.
   */
  public CoreYList getDescendants(Node2 group) {
    CoreYList out = new CoreYList();
    NodeList kids = childList(group);
    for (NodeCursor nc = kids.nodes(); nc.ok(); nc.advance()) {
      out.add(nc.node());
      out.addAll(getDescendants(nc.node()));
    }
    return out;
  }

  public void dispose() {
    graph = null;
    children = null;
    parents = null;
  }
}
