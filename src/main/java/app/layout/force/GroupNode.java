package app.layout.force;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import java.util.ArrayList;
import java.util.List;

/**
 * The nodes that share a grid cell. Its frame node, the first added, stands for the group when it
 * is placed; the offsets lead from the frame node's upper-left corner to the centre of the box
 * around all the group's nodes.
 */
class GroupNode {
    /**
     * The node a group is placed by.
     */
    static final class Frame {
        private final Node2 node;

        Frame( Node2 node ) {
            this.node = node;
        }

        Node2 node() {
            return node;
        }
    }

    private final CellBox box;
    private final CoreLayoutGraph layout;
    private final List<Node2> nodes = new ArrayList<>();

    GroupNode( CellBox box, CoreLayoutGraph layout ) {
        this.box = box;
        this.layout = layout;
    }

    void addNode( Node2 node ) {
        nodes.add(node);
    }

    CellBox box() {
        return box;
    }

    Frame frame() {
        return new Frame(nodes.get(0));
    }

    int column() {
        return box.column;
    }

    int row() {
        return box.row;
    }

    /**
     * minX, minY, maxX, maxY of the box around the nodes.
     */
    private double[] extent() {
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for ( Node2 n : nodes ) {
            NodeLayout2 l = layout.getNodeLayout(n);
            e[0] = Math.min(e[0], l.getX());
            e[1] = Math.min(e[1], l.getY());
            e[2] = Math.max(e[2], l.getX() + l.getWidth());
            e[3] = Math.max(e[3], l.getY() + l.getHeight());
        }
        return e;
    }

    double width() {
        double[] e = extent();
        return e[2] - e[0];
    }

    double height() {
        double[] e = extent();
        return e[3] - e[1];
    }

    double offsetX() {
        double[] e = extent();
        return (e[0] + e[2]) / 2 - layout.getNodeLayout(nodes.get(0)).getX();
    }

    double offsetY() {
        double[] e = extent();
        return (e[1] + e[3]) / 2 - layout.getNodeLayout(nodes.get(0)).getY();
    }
}
