/*
 * Turns graph events into tree change notifications for the registry tied to the event's graph. A
 * text change on a node style, or a node's realizer being replaced, fires a TreeChange of kind 2
 * for that node. Events for graphs without a registry are ignored.
 */
package app.treeview;

import app.nodes.NodeStyle;
import app.nodes.StyledRealizer;
import app.nodes.Graph2Event;
import app.nodes.Graph2Listener;
import app.nodes.GraphObject;

public class RealizerChangeListener implements Graph2Listener {
  public void onGraph2DEvent(Graph2Event ev) {
    app.treeview.NodePainterRegistry p = NodePainterRegistry.forGraph(ev.getGraph());

    if( p != null ) {
      app.graph.Node2 n = null;
      String propertyName = ev.getPropertyName();

      if( ev.getSubject() instanceof NodeStyle && "text".equals(propertyName) ) {
        n = ((NodeStyle)ev.getSubject()).getNode();
      } else if(ev.getSubject() instanceof app.graph.Node2 &&
          "realizer".equals(propertyName) ) {
        n = (app.graph.Node2) ev.getSubject();
        GraphObject rold = (GraphObject)ev.getOldValue();
        GraphObject rnew = (GraphObject)ev.getNewValue();

        // A realizer swap with equal label text is skipped unless the new realizer is a
        // StyledRealizer. A swap where either realizer is null always fires.
        if( rold != null && rnew != null ) {
          if( rold.getLabelText().equals(rnew.getLabelText()) &&
              !(rnew instanceof StyledRealizer))
          {
            return;
          }

        }

      }

      if( n != null ) {
        p.fireChange(new TreeChange(
              p,
              (byte) 2,
              n.getGraph(),
              n));
      }
    }
  }

}
