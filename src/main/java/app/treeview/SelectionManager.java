package app.treeview;

import app.graph.Graph2;
import app.nodes.Canvas;
import app.nodes.SelectionModel;

/**
 * Keeps one selection model for all graphs of a hierarchy and collects the selected nodes.
 */
public class SelectionManager {
  private final SelectionModel model = new SelectionModel();

  static SelectionModel modelOf(SelectionManager manager) {
    return manager.model;
  }

  /**
   * Installs the shared model on every graph of the registry, keeping what each graph had
   * selected, and gives back the selected nodes.
   */
  public java.util.List collectSelected(NodePainterRegistry registry) {
    java.util.List graphs = new java.util.ArrayList();
    graphs.add(registry.getRootGraph());
    for (int i = 0; i < graphs.size(); i++) {
      for (app.graph.NodeCursor c = ((Graph2) graphs.get(i)).nodes(); c.ok(); c.advance()) {
        if (registry.isFolderNode(c.current())) {
          graphs.add(c.current().getChildGraph());
        }
      }
    }
    java.util.ArrayList selected = new java.util.ArrayList();
    SelectionCollector collector = new SelectionCollector(this, selected);
    for (int i = 0; i < graphs.size(); i++) {
      Graph2 g = (Graph2) graphs.get(i);
      if (g instanceof Canvas && ((Canvas) g).getSelection() != model) {
        model.getSelected().addAll(((Canvas) g).getSelection().getSelected());
      }
      collector.visit(g);
    }
    return selected;
  }
}
