package app.layout.planar.decomposition.tree;

/**
 * A component tree node that stands for a graph node.
 */
public interface ComponentNode extends TreeNode {
  app.graph.Node2 getNode();
}
