package app.graph.order;

import app.graph.CoreYList;

/**
 * The group of one hierarchy item in a group set; its members are the items it holds (the item
 * itself).
 */
public class Group implements Item {
  protected CoreYList members = new CoreYList();
  TreeItem item;

  public Group() {
  }

  public boolean isLeaf() {
    return item.isLeaf();
  }
}
