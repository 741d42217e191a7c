/*
 * Installs the manager's selection model on a visited graph. For a Canvas, it also sets the model
 * through Canvas's own setter. It then appends the selected nodes, in cursor order, to the
 * caller's list after any entries the list already holds.
 */
package app.treeview;

import java.util.ArrayList;

import app.graph.Graph2;
import app.graph.NodeCursor;
import app.nodes.Canvas;
import app.nodes.SelectionModel;

class SelectionCollector implements EdgeVisitor {
    private final ArrayList selected;
    private final SelectionManager manager;

    SelectionCollector(SelectionManager manager, ArrayList list) {
        this.manager = manager;
        this.selected = list;
    }

    public void visit(Graph2 graph) {
        boolean bl = NodePainterRegistry.flag;
        graph.setSelectionModel(SelectionManager.modelOf(this.manager));
        if (graph instanceof Canvas) {
            Canvas cg = (Canvas)graph;
            cg.setSelectionModel((SelectionModel)SelectionManager.modelOf(this.manager));
            NodeCursor nc = cg.getNodeCursor();
            while (nc.ok()) {
                if (cg.isNodeSelected(nc.current())) {
                    this.selected.add(nc.current());
                }
                nc.next();
                if (!bl) continue;
                break;
            }
        }
    }
}
