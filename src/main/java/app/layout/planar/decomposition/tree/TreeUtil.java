package app.layout.planar.decomposition.tree;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers on component trees.
 */
public final class TreeUtil {
  private TreeUtil() {
  }

  /**
   * The deepest node that is a or b or lies above both; null when they share no ancestor.
   */
  public static TreeNode lowestCommonAncestor(TreeNode a, TreeNode b) {
    Set above = new HashSet();
    for (TreeNode x = a; x != null; x = x.parent()) {
      above.add(x);
    }
    for (TreeNode x = b; x != null; x = x.parent()) {
      if (above.contains(x)) {
        return x;
      }
    }
    return null;
  }
}
