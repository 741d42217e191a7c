package app.graph.order;

import java.util.List;

/**
 * Walks over hierarchies and group sets.
 */
public final class Traversals {
  private Traversals() {
  }

  /**
   * Visits the group of every item, in preorder of the items.
   */
  public static void visitGroups(Visitor visitor, GroupSet groups) {
    List items = groups.getHierarchy().items();
    for (int i = 0; i < items.size(); i++) {
      visitor.visit(groups.groupOf((TreeItem) items.get(i)));
    }
  }

  /**
   * Visits the items of the hierarchy in preorder; the order is taken before the first visit.
   */
  public static void visitHierarchy(app.layout.planar.decomposition.tree.TreeVisitor visitor, Hierarchy hierarchy) {
    List items = hierarchy.items();
    for (int i = 0; i < items.size(); i++) {
      visitor.visit((TreeItem) items.get(i));
    }
  }
}
