/*
 * Undoable record of one node added to a Graph2: undo removes that node instance, redo reinserts
 * the same instance.
 */
package app.nodes;

import app.graph.Graph2;
import app.graph.Node2;

class AddNodeCommand extends UndoableCommand {
   Node2 node;
   Graph2 graph;

   AddNodeCommand(Graph2 graph, Node2 node) {
      this.node = node;
      this.graph = graph;
   }

   public void undo() {
      this.graph.removeNode(this.node);
   }

   public void redo() {
      this.graph.reInsertNode(this.node);
   }
}
