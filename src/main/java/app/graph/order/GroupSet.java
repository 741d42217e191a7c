package app.graph.order;

import java.util.HashMap;
import java.util.Map;

/**
 * One group per item of a hierarchy, made on first use by the factory (plain groups when there is
 * none).
 */
public class GroupSet {
  private final Hierarchy hierarchy;
  private final Map groups = new HashMap();
  private GroupFactory factory;

  GroupSet(Hierarchy hierarchy) {
    this.hierarchy = hierarchy;
  }

  public void setFactory(GroupFactory factory) {
    this.factory = factory;
  }

  public Group groupOf(TreeNode item) {
    Group g = (Group) groups.get(item);
    if (g == null) {
      g = factory != null ? (Group) factory.createBucket() : new Group();
      g.item = (TreeItem) item;
      g.owner = this;
      g.members.add(item);
      groups.put(item, g);
    }
    return g;
  }

  public Group root() {
    return groupOf(hierarchy.root());
  }

  Hierarchy getHierarchy() {
    return hierarchy;
  }

  void clear() {
    groups.clear();
  }
}
