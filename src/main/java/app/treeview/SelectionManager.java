package app.treeview;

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
   * Installs the shared model on every graph of the registry and gives back the selected nodes.
   */
  public java.util.List collectSelected(NodePainterRegistry registry) {
    java.util.ArrayList selected = new java.util.ArrayList();
    SelectionCollector collector = new SelectionCollector(this, selected);
    collector.visit(registry.getRootGraph());
    for (app.graph.NodeCursor c = registry.getRootGraph().nodes(); c.ok(); c.advance()) {
      if (registry.isFolderNode(c.current())) {
        collector.visit(c.current().getChildGraph());
      }
    }
    return selected;
  }
}
