package app.layout.force;

import app.graph.NodeSet;
import app.layout.CoreLayoutGraph;
import app.layout.GroupedView;
import app.layout.LayoutView;
import app.layout.NodeLayout2;

import java.util.Iterator;

public class NodeRepulsion extends OrganicLayouter {

    public NodeRepulsion( ForceSettings settings, CoreLayoutGraph host ) {
        super(settings, host);
    }

    /**
     * Moves the center of each node towards the position of its layout node.
     *
     * @param displLimit the maximum displacement of a node.
     * @param delta      the fraction of the distance by which a node is moved.
     * @return maximum amount of displacement for this pass.
     */
    public double repelNodes( double displLimit, double delta ) {
        // Moves each node's center toward (getLeft, getTop) of its layout node by min(displLimit,
        // d * delta). With d=10, delta=0.5 and limit 3, the step is 3. The largest step is
        // returned, or 0 if nothing moved.
        double maxValue = 0.0d;
        LayoutView layout;
        Iterator it;

        // A grouped host iterates the nodes of its grouped graph but reads and writes their
        // layouts through its view.
        if ( host instanceof GroupedView ) {
            NodeSet nodeSet = ( (GroupedView) host ).getGraph();
            layout = ( (GroupedView) host ).getView();
            it = nodeSet.iterator();
        }
        else {
            it = host.nodes();
            layout = host;
        }

        while ( it.hasNext() ) {
            Object obj = it.next();
            LayoutNode ln = lookup.nodeOf(obj);

            if ( ln == null ) {
                // nodes without a layout node are skipped
                continue;
            }

            NodeLayout2 np = layout.layoutOf(obj);
            double p1x = np.x() + np.width() / 2;
            double p1y = np.y() + np.height() / 2;

            double rx = ln.getLeft() - p1x;
            double ry = ln.getTop() - p1y;
            double d = Math.sqrt(rx * rx + ry * ry);

            // Distances of 1.5 or less, and NaN, are skipped.
            if ( !( d > 1.5d ) ) {
                // close enough, no direction to move in
                continue;
            }

            double factor = Math.min(displLimit, d * delta);
            maxValue = Math.max(maxValue, factor);

            p1x += factor * rx / d;
            p1y += factor * ry / d;
            np.setPosition(p1x - np.width() / 2, p1y - np.height() / 2);
        }
        return maxValue;
    }
}
