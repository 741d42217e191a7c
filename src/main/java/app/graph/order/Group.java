package app.graph.order;

import app.graph.CoreYList;

/**
 * The group of one hierarchy item in a group set; its members are the items it holds (the item
 * itself).
 */
public class Group implements Item {
  protected CoreYList members = new CoreYList();
  TreeItem item;
  GroupSet owner;

  public Group() {
  }

  public boolean isLeaf() {
    return item.isLeaf();
  }

  /**
   * The group of the parent item in the same group set; null for the root's group.
   */
  public Group parentGroup() {
    return item.parent == null ? null : owner.groupOf(item.parent);
  }
}
