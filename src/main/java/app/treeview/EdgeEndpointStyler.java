/*
 * Resets an edge's presentation in a Canvas after it is reinserted or its endpoints change. The
 * edge's update is applied to the canvas. The route is reset when the graph's NodePainterRegistry
 * does not hold the edge and it is reinserted with distinct old endpoints. The arrow is cleared at
 * each end whose node changed.
 */
package app.treeview;

import app.nodes.Canvas;
import app.nodes.EdgeStyleEditor;

import core.geom.ArrowStyle;
import app.graph.Edge2;
import app.graph.EdgeUpdate;
import app.graph.Graph2;
import app.graph.Node2;

public class EdgeEndpointStyler implements EdgeChangeListener {
    public void applyEndpointStyles(Edge2 edge, boolean isReinsert, Node2 oldSourceNode, Node2 oldTargetNode) {
        Graph2 graph = edge.getGraph();
        if (graph == null || !(graph instanceof Canvas)) {
            return;
        }
        boolean active = NodePainterRegistry.forGraph(graph).containsEdge(edge);
        boolean changeSrc = oldSourceNode != edge.getSourceNode();
        boolean changeTgt = oldTargetNode != edge.getTargetNode();
        Canvas cg = (Canvas)graph;
        EdgeStyleEditor editor = cg.edgeStyleEditor(edge);
        EdgeUpdate up = new EdgeUpdate(edge);
        cg.applyUpdate(up.getUpdate());
        // An edge whose old source and target were the same node keeps its route.
        if (!active && isReinsert && oldSourceNode != oldTargetNode) {
            editor.resetRoute();
        }
        if (changeSrc) {
            editor.setSourceArrow(ArrowStyle.NONE);
        }
        if (changeTgt) {
            editor.setTargetArrow(ArrowStyle.NONE);
        }
    }
}
