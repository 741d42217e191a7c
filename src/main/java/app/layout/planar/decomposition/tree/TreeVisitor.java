package app.layout.planar.decomposition.tree;

/**
 * Visits the nodes of a component tree.
 */
public interface TreeVisitor {
  void visit(TreeNode node);
}
