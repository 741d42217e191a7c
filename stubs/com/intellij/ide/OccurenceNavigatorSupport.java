// Stand-in for the host platform's OccurenceNavigatorSupport: occurrences are the tree nodes that have a navigatable,
// in pre-order; stepping selects the next one after (or before) the selection and navigates to it.
package com.intellij.ide;

import com.intellij.pom.Navigatable;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public abstract class OccurenceNavigatorSupport implements OccurenceNavigator {
  private final JTree myTree;

  public OccurenceNavigatorSupport(JTree tree) {
    myTree = tree;
  }

  protected abstract Navigatable createDescriptorForNode(DefaultMutableTreeNode node);

  private List<DefaultMutableTreeNode> occurrences() {
    List<DefaultMutableTreeNode> result = new ArrayList<>();
    Object root = myTree.getModel().getRoot();
    if (!(root instanceof DefaultMutableTreeNode)) return result;
    Enumeration<?> e = ((DefaultMutableTreeNode)root).preorderEnumeration();
    while (e.hasMoreElements()) {
      Object node = e.nextElement();
      if (node instanceof DefaultMutableTreeNode && createDescriptorForNode((DefaultMutableTreeNode)node) != null) {
        result.add((DefaultMutableTreeNode)node);
      }
    }
    return result;
  }

  /** The pre-order position of the selection among all nodes: occurrences before it count as passed. */
  private int selectedRank(List<DefaultMutableTreeNode> all) {
    TreePath path = myTree.getSelectionPath();
    if (path == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) return -1;
    DefaultMutableTreeNode selected = (DefaultMutableTreeNode)path.getLastPathComponent();
    Object root = myTree.getModel().getRoot();
    int rank = 0;
    Enumeration<?> e = ((DefaultMutableTreeNode)root).preorderEnumeration();
    while (e.hasMoreElements()) {
      if (e.nextElement() == selected) return rank;
      rank++;
    }
    return -1;
  }

  private int rankOf(DefaultMutableTreeNode node) {
    int rank = 0;
    Enumeration<?> e = ((DefaultMutableTreeNode)myTree.getModel().getRoot()).preorderEnumeration();
    while (e.hasMoreElements()) {
      if (e.nextElement() == node) return rank;
      rank++;
    }
    return -1;
  }

  private DefaultMutableTreeNode find(boolean forward) {
    List<DefaultMutableTreeNode> all = occurrences();
    int selected = selectedRank(all);
    DefaultMutableTreeNode found = null;
    for (DefaultMutableTreeNode node : all) {
      int rank = rankOf(node);
      if (forward && rank > selected) return node;
      if (!forward && selected >= 0 && rank < selected) found = node;
    }
    return found;
  }

  private OccurenceInfo go(boolean forward) {
    DefaultMutableTreeNode node = find(forward);
    if (node == null) return null;
    TreePath path = new TreePath(node.getPath());
    myTree.setSelectionPath(path);
    myTree.scrollPathToVisible(path);
    List<DefaultMutableTreeNode> all = occurrences();
    return new OccurenceInfo(createDescriptorForNode(node), all.indexOf(node) + 1, all.size());
  }

  @Override
  public boolean hasNextOccurence() {
    return find(true) != null;
  }

  @Override
  public boolean hasPreviousOccurence() {
    return find(false) != null;
  }

  @Override
  public OccurenceInfo goNextOccurence() {
    return go(true);
  }

  @Override
  public OccurenceInfo goPreviousOccurence() {
    return go(false);
  }
}
