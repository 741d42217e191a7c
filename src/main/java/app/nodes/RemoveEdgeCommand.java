/*
 * Undoable record of one edge removed from a Graph2: undo reinserts that edge instance, redo
 * removes it again.
 */
package app.nodes;

import app.graph.Edge2;
import app.graph.Graph2;

class RemoveEdgeCommand extends UndoableCommand {
   Edge2 edge;
   Graph2 graph;

   RemoveEdgeCommand(Graph2 graph, Edge2 edge) {
      this.edge = edge;
      this.graph = graph;
   }

   public void undo() {
      this.graph.reInsertEdge(this.edge);
   }

   public void redo() {
      this.graph.removeEdge(this.edge);
   }
}
