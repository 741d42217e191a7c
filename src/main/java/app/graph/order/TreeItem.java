package app.graph.order;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of a {@link Hierarchy}: a graph node placed under a parent item. An inner item's node
 * stands for the items below it.
 */
public class TreeItem implements TreeNode, app.layout.planar.decomposition.tree.ComponentNode {
  final app.graph.Node2 node;
  TreeItem parent;
  final List children = new ArrayList();
  boolean removed;
  boolean fixed;

  TreeItem(app.graph.Node2 node, TreeItem parent) {
    this.node = node;
    this.parent = parent;
  }

  public app.graph.Node2 node() {
    return node;
  }

  public app.graph.Node2 getNode() {
    return node;
  }

  public TreeNode parent() {
    return parent;
  }

  /**
   * The root is at depth 0, its children at 1, and so on.
   */
  public int depth() {
    return parent == null ? 0 : parent.depth() + 1;
  }

  public boolean isLeaf() {
    return children.isEmpty();
  }

  public boolean isRemoved() {
    return removed;
  }

  public boolean isFixed() {
    return fixed;
  }

  public void setFixed(boolean fixed) {
    this.fixed = fixed;
  }
}
