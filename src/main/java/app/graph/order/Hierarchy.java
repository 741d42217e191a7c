package app.graph.order;

import app.graph.Node2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree over graph nodes: every node of the hierarchy has one item, and items hang under parent
 * items up to the root.
 */
public class Hierarchy {
  private final TreeItem root;
  private final Map items = new HashMap();
  private final List groupSets = new ArrayList();

  public Hierarchy(Node2 rootNode) {
    root = new TreeItem(rootNode, null);
    items.put(rootNode, root);
  }

  /**
   * Puts the node into the hierarchy under parent.
   */
  public TreeItem add(Node2 node, TreeItem parent) {
    TreeItem item = new TreeItem(node, parent);
    parent.children.add(item);
    items.put(node, item);
    return item;
  }

  public TreeItem root() {
    return root;
  }

  /**
   * The item of the node as a component tree node.
   */
  public app.layout.planar.decomposition.tree.TreeNode treeNodeOf(Node2 node) {
    return itemOf(node);
  }

  public TreeItem itemOf(Node2 node) {
    return (TreeItem) items.get(node);
  }

  /**
   * Takes the item out; its children move up to its parent.
   */
  public void remove(TreeItem item) {
    TreeItem parent = item.parent;
    if (parent == null) {
      throw new IllegalArgumentException("the root stays");
    }
    int at = parent.children.indexOf(item);
    parent.children.remove(at);
    for (int i = 0; i < item.children.size(); i++) {
      TreeItem child = (TreeItem) item.children.get(i);
      child.parent = parent;
      parent.children.add(at + i, child);
    }
    item.children.clear();
    items.remove(item.node);
    item.removed = true;
  }

  /**
   * The items in preorder: each before the items below it, children in the order they were added.
   */
  List items() {
    List out = new ArrayList();
    out.add(root);
    for (int i = 0; i < out.size(); i++) {
      out.addAll(i + 1, ((TreeItem) out.get(i)).children);
    }
    return out;
  }

  public GroupSet createGroupSet() {
    GroupSet set = new GroupSet(this);
    groupSets.add(set);
    return set;
  }

  public void disposeGroupSet(GroupSet set) {
    if (!groupSets.remove(set)) {
      throw new IllegalArgumentException("group set not created by this hierarchy");
    }
    set.clear();
  }
}
