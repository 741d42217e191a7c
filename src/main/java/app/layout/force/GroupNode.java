package app.layout.force;

import app.graph.Node2;
import app.layout.CoreLayoutGraph;
import app.layout.NodeLayout2;
import app.layout.NodePlacer;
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

    /**
     * The width of the box around the nodes, with the margins of its column.
     */
    double width() {
        double[] e = extent();
        return e[2] - e[0] + box.rect().width() - box.frame().width();
    }

    /**
     * The height of the box around the nodes, with the margins of its row.
     */
    double height() {
        double[] e = extent();
        return e[3] - e[1] + box.rect().height() - box.frame().height();
    }

    /**
     * Moves the frame node's upper-left corner to (x, y) and the group's other nodes along with it.
     */
    void placeAt( double x, double y ) {
        NodeLayout2 frame = layout.getNodeLayout(nodes.get(0));
        double dx = x - frame.getX();
        double dy = y - frame.getY();
        for ( Node2 n : nodes ) {
            NodeLayout2 l = layout.getNodeLayout(n);
            NodePlacer.place(layout, n, l.getX() + dx, l.getY() + dy);
        }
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
