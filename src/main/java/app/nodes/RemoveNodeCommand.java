/*
 * Undoable record of one node removed from a Graph2: undo reinserts that node instance, redo
 * removes it again.
 */
package app.nodes;

import app.graph.Graph2;
import app.graph.Node2;

class RemoveNodeCommand extends UndoableCommand {
   Node2 node;
   Graph2 graph;

   RemoveNodeCommand(Graph2 graph, Node2 node) {
      this.node = node;
      this.graph = graph;
   }

   public void undo() {
      this.graph.reInsertNode(this.node);
   }

   public void redo() {
      this.graph.removeNode(this.node);
   }
}
