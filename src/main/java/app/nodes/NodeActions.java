/*
 * Builds an ActionMap with two actions. Both read the view's current canvas and its painter
 * registry, then scan every node through a cursor, and both do nothing when the registry is null.
 */
package app.nodes;

import app.graph.Node2;
import app.graph.NodeCursor;
import app.treeview.GroupNodeHost;
import app.treeview.NodePainterRegistry;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;

/**
 * The hierarchy actions on the selected nodes of a view: EXPAND opens the first selected folder
 * node's inner graph in the view, GROUP turns selected group nodes between expanded and collapsed.
 */
public class NodeActions {
  /**
   * The keys under which createActionMap stores the two actions.
   */
  public static final Object EXPAND = "EXPAND";
  public static final Object GROUP = "GROUP";

  private final GraphView view;

  public NodeActions(GraphView view) {
    this.view = view;
  }

  public ActionMap createActionMap() {
    ActionMap map = new ActionMap();
    map.put(EXPAND, new AbstractAction("Expand") {
      public void actionPerformed(ActionEvent e) {
        Canvas canvas = view.getCanvas();
        NodePainterRegistry registry = canvas.getPainterRegistry();
        for (NodeCursor c = canvas.nodes(); c.ok(); c.advance()) {
          Node2 n = c.current();
          if (canvas.isNodeSelected(n) && registry != null && registry.isFolderNode(n)) {
            // Switches the view to the inner graph of the node, which must be a Canvas for the
            // cast to hold. The return makes only the first match in cursor order count.
            view.setCanvas((Canvas) n.getChildGraph());
            return;
          }
        }
      }
    });
    map.put(GROUP, new AbstractAction("Group") {
      public void actionPerformed(ActionEvent e) {
        Canvas canvas = view.getCanvas();
        NodePainterRegistry registry = canvas.getPainterRegistry();
        for (NodeCursor c = canvas.nodes(); c.ok(); c.advance()) {
          Node2 n = c.current();
          GraphObject o = canvas.getNodeObject(n);
          if (canvas.isNodeSelected(n) && registry != null && registry.isGroupNode(n) && o instanceof GroupNodeHost) {
            ((GroupNodeHost) o).setGroupNode(!((GroupNodeHost) o).isGroupNode());
          }
        }
        // Runs once after the loop, even when no node was toggled.
        canvas.updateViews();
      }
    });
    return map;
  }
}
