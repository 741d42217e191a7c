package app.treeview;

import app.graph.Node2;

/**
 * Callback handed the nodes of a walk.
 */
interface NodeVisitor {
  void visitNode(Node2 node);
}
