package app.graph.order;

/**
 * Relations between items of a hierarchy.
 */
public final class Trees {
  private Trees() {
  }

  /**
   * True when one item is the other or lies below it.
   */
  public static boolean related(TreeItem a, TreeItem b) {
    return isAncestor(a, b) || isAncestor(b, a);
  }

  private static boolean isAncestor(TreeItem a, TreeItem b) {
    for (TreeItem x = b; x != null; x = x.parent) {
      if (x == a) {
        return true;
      }
    }
    return false;
  }

  /**
   * For two items neither of which lies below the other: the two children of their lowest common
   * ancestor that hold a and b.
   */
  public static Item[] representatives(TreeItem a, TreeItem b) {
    while (a.depth() > b.depth()) {
      a = a.parent;
    }
    while (b.depth() > a.depth()) {
      b = b.parent;
    }
    while (a.parent != b.parent) {
      a = a.parent;
      b = b.parent;
    }
    return new Item[] {a, b};
  }
}
