/*
 * Callback with one method that receives a whole Graph2.
 */
package app.treeview;

interface EdgeVisitor {
  void visit(app.graph.Graph2 graph);
}
